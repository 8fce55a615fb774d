/*
 * Calls MIC.CalcMICandPearsonSimple on small vectors and checks the four direct scores, the case
 * of a constant vector, and that each permuted list holds one value per permutation along with its
 * min and max.
 */
package pelnodex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import org.junit.Test;

public class MICTest {
	@Test
	public void identicalVectorsShareAllTheirInformation() {
		float[] one = {1, 2, 3, 4, 5, 6, 7, 8};
		ArrayList<String> result = MIC.CalcMICandPearsonSimple(one, one.clone(), 4, 3);
		// Four bins of two values each: H(one) = 2 bits, and the joint entropy is the same.
		assertEquals(2f, Float.parseFloat(result.get(0)), 1e-5);
		assertEquals(1f, Float.parseFloat(result.get(1)), 1e-5);
		assertEquals(2f, Float.parseFloat(result.get(2)), 1e-5);
		assertEquals(0f, Float.parseFloat(result.get(3)), 1e-5);
	}
	
	@Test
	public void constantVectorGivesNoInformation() {
		// With 3 bins, {1,5,2,9} falls into bins 0, 1, 0, 2 by width 8/3, giving counts 2, 1, 1
		// and an entropy of 1.5 bits; the constant vector sits in one bin, so the joint entropy is
		// also 1.5 and MIC is 0.
		ArrayList<String> result = MIC.CalcMICandPearsonSimple(new float[]{1, 5, 2, 9}, new float[]{3, 3, 3, 3}, 3, 2);
		assertEquals(0f, Float.parseFloat(result.get(0)), 1e-6);
		// The constant vector's zero variance makes Pearson the string "NaN".
		assertEquals("NaN", result.get(1));
		assertEquals(1.5f, Float.parseFloat(result.get(2)), 1e-5);
		// The differences are −2, 2, −1 and 6, whose squares give 4 + 4 + 1 + 36.
		assertEquals((float) Math.sqrt(4 + 4 + 1 + 36), Float.parseFloat(result.get(3)), 1e-5);
	}
	
	@Test
	public void permutedColumnsHoldPermsValuesWithTheirExtremes() {
		ArrayList<String> result = MIC.CalcMICandPearsonSimple(new float[]{1, 2, 3, 4, 5, 6}, new float[]{2, 1, 4, 3, 6, 5}, 3, 7);
		// 13 = four scores, three permuted lists and three min-max pairs.
		assertEquals(13, result.size());
		for (int k = 0; k < 3; k++) {
			String[] values = result.get(4 + k).split(";");
			assertEquals(7, values.length);
			float min = Float.POSITIVE_INFINITY, max = Float.NEGATIVE_INFINITY;
			for (String value : values) {
				min = Math.min(min, Float.parseFloat(value));
				max = Math.max(max, Float.parseFloat(value));
			}
			// Indexes 7 + 2k and 8 + 2k hold the min and max of list k.
			assertEquals(String.valueOf(min), result.get(7 + 2 * k));
			assertEquals(String.valueOf(max), result.get(8 + 2 * k));
			assertTrue(min <= max);
		}
	}
}
