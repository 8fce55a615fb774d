package pelnodex;

import java.util.ArrayList;
import java.util.Random;

/**
 * Scores of a pair of expression vectors: mutual information and joint entropy of the binned
 * vectors, Pearson's correlation and Euclidean distance of the raw values, each with the values
 * that a randomly reordered second vector gives.
 */
public class MIC {
	private static final double LOG2 = Math.log(2);
	/**
	 * Unseeded, so the permuted columns differ from run to run.
	 */
	private static Random _random = new Random();
	
	/**
	 * Returns MIC, Pearson, Entropy, Distance, Permuted MIC, Permuted Pearson, Permuted Distance,
	 * Min MIC, Max MIC, Min Pearson, Max Pearson, Min Distance and Max Distance, in that order.
	 */
	public static ArrayList<String> CalcMICandPearsonSimple(float[] one, float[] two, int bins, int perms) {
		int[] binsOne = bin(one, bins);
		float[] scores = score(one, two, binsOne, bins);
		
		// Cloned so the caller's array is never reordered. Each pass shuffles the previous pass's
		// order again, which still gives a uniform ordering.
		float[] permuted = two.clone();
		StringBuilder[] lists = {new StringBuilder(), new StringBuilder(), new StringBuilder()};
		// With perms at zero the lists stay empty, the minimums stay +Infinity and the maximums
		// stay -Infinity.
		float[] min = {Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY};
		float[] max = {Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY};
		for (int p = 0; p < perms; p++) {
			// Fisher–Yates: j lies in 0..i, so every ordering is equally likely.
			for (int i = permuted.length - 1; i > 0; i--) {
				int j = _random.nextInt(i + 1);
				float swap = permuted[i];
				permuted[i] = permuted[j];
				permuted[j] = swap;
			}
			// binsOne is reused because only the second vector moves. Its bins keep the same
			// counts and change only their positions.
			float[] permScores = score(one, permuted, binsOne, bins);
			// The permuted scores are MIC, Pearson and Distance, at indexes 0, 1 and 3.
			float[] values = {permScores[0], permScores[1], permScores[3]};
			for (int k = 0; k < 3; k++) {
				// The separator goes before every value but the first, so there is none at either
				// end.
				if (p > 0) {
					lists[k].append(';');
				}
				lists[k].append(String.valueOf(values[k]));
				min[k] = Math.min(min[k], values[k]);
				max[k] = Math.max(max[k], values[k]);
			}
		}
		
		ArrayList<String> result = new ArrayList<String>();
		for (int k = 0; k < 4; k++) {
			result.add(String.valueOf(scores[k]));
		}
		for (int k = 0; k < 3; k++) {
			result.add(lists[k].toString());
		}
		for (int k = 0; k < 3; k++) {
			result.add(String.valueOf(min[k]));
			result.add(String.valueOf(max[k]));
		}
		return result;
	}
	
	/**
	 * MIC, Pearson, joint entropy and distance of one against two.
	 */
	private static float[] score(float[] one, float[] two, int[] binsOne, int bins) {
		int[] binsTwo = bin(two, bins);
		// two must have at least one.length values. With n at zero both variances are zero and
		// every entropy is zero.
		int n = one.length;
		double[] countOne = new double[bins];
		double[] countTwo = new double[bins];
		double[] countJoint = new double[bins * bins];
		double sumOne = 0, sumTwo = 0, distance = 0;
		for (int i = 0; i < n; i++) {
			countOne[binsOne[i]]++;
			countTwo[binsTwo[i]]++;
			countJoint[binsOne[i] * bins + binsTwo[i]]++;
			sumOne += one[i];
			sumTwo += two[i];
			// The difference is a float, but the product is taken in double.
			distance += (one[i] - two[i]) * (double) (one[i] - two[i]);
		}
		double meanOne = sumOne / n, meanTwo = sumTwo / n;
		double cov = 0, varOne = 0, varTwo = 0;
		for (int i = 0; i < n; i++) {
			cov += (one[i] - meanOne) * (two[i] - meanTwo);
			varOne += (one[i] - meanOne) * (one[i] - meanOne);
			varTwo += (two[i] - meanTwo) * (two[i] - meanTwo);
		}
		// A constant vector has no variance, and 0 / 0 gives NaN.
		double pearson = (varOne == 0 || varTwo == 0) ? Double.NaN : cov / Math.sqrt(varOne * varTwo);
		double entropy = entropy(countJoint, n);
		// I(X;Y) = H(X) + H(Y) - H(X,Y). Identical vectors give H + H - H = H, for example 2 + 2 -
		// 2 = 2 bits.
		double mic = entropy(countOne, n) + entropy(countTwo, n) - entropy;
		return new float[]{(float) mic, (float) pearson, (float) entropy, (float) Math.sqrt(distance)};
	}
	
	/**
	 * Equal-width bins between the vector's minimum and maximum; the maximum falls in the last
	 * bin and a constant vector puts every value in the first bin.
	 */
	private static int[] bin(float[] vector, int bins) {
		float min = Float.POSITIVE_INFINITY, max = Float.NEGATIVE_INFINITY;
		for (float value : vector) {
			min = Math.min(min, value);
			max = Math.max(max, value);
		}
		int[] result = new int[vector.length];
		for (int i = 0; i < vector.length; i++) {
			if (max > min) {
				// bins must be at least 1, or the index is negative. With min 1, max 9 and 4 bins,
				// the value 9 gives 8/8*4 = 4, clamped to 3, and the value 3 gives 2/8*4 = 1.
				result[i] = Math.min(bins - 1, (int) ((vector[i] - min) / (max - min) * bins));
			}
		}
		return result;
	}
	
	/**
	 * Entropy in bits of the distribution given by the counts.
	 */
	private static double entropy(double[] counts, int n) {
		double result = 0;
		for (double count : counts) {
			if (count > 0) {
				// count / n is the probability and dividing by ln 2 gives bits. Zero counts are
				// skipped because 0 * log 0 is NaN.
				result -= count / n * Math.log(count / n) / LOG2;
			}
		}
		return result;
	}
}
