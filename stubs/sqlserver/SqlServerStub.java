/*
 * Each statement runs on H2 in MSSQLServer mode rather than on SQL Server, so data types,
 * functions and error texts in the replies are those of H2.
 */
package sqlserver;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for Microsoft SQL Server, which can't run here: a small server for the MS-TDS protocol,
 * written for this project from the protocol's public description and what the mssql-jdbc and jTDS
 * drivers send. It listens on localhost (TCP port 1433 unless another is given), answers the SQL
 * Server Browser's instance lookup on UDP 1434, accepts any login, and hands every statement to an
 * in-memory H2 database in MSSQLServer mode that lives as long as the stand-in. Start it with
 * mvn test-compile exec:java@sqlserver
 */
public class SqlServerStub {
	private static final Pattern SET_STATEMENT = Pattern.compile("(?im)^\\s*SET\\s+[^\\r\\n;]*;?");
	private static final Pattern BRACKETED_TYPE = Pattern.compile(
			"(?i)\\[(int|bigint|smallint|tinyint|bit|float|real|decimal|numeric|char|varchar|nchar|nvarchar|text|ntext|datetime)\\]");
	private static final Pattern PARAMETER = Pattern.compile("@\\w+");
	
	private ServerSocket _server;
	private DatagramSocket _browser;
	private String _url;
	private Connection _keepAlive;
	
	public static void main(String[] args) throws Exception {
		SqlServerStub stub = start(args.length > 0 ? Integer.parseInt(args[0]) : 1433);
		System.out.println("SQL Server stand-in listening on localhost:" + stub._server.getLocalPort());
		Thread.currentThread().join();
	}
	
	/**
	 * Opens the TCP port and the browser's UDP port 1434 on the loopback address and serves them.
	 */
	public static SqlServerStub start(int port) throws Exception {
		SqlServerStub stub = new SqlServerStub();
		stub._url = "jdbc:h2:mem:sqlserver" + System.identityHashCode(stub) + ";MODE=MSSQLServer;CASE_INSENSITIVE_IDENTIFIERS=TRUE";
		stub._keepAlive = DriverManager.getConnection(stub._url);
		stub._server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		stub._browser = new DatagramSocket(1434, InetAddress.getLoopbackAddress());
		daemon(stub::acceptClients);
		daemon(stub::answerBrowser);
		return stub;
	}
	
	public void close() throws Exception {
		_server.close();
		_browser.close();
		_keepAlive.close();
	}
	
	private static void daemon(Runnable runnable) {
		Thread thread = new Thread(runnable);
		thread.setDaemon(true);
		thread.start();
	}
	
	private void acceptClients() {
		try {
			while (true) {
				Socket socket = _server.accept();
				daemon(() -> new Session(socket).run());
			}
		} catch (IOException ex) {
			// The server socket was closed.
		}
	}
	
	/**
	 * Answers an instance lookup with this server's TCP port: for the instance that the request
	 * names, or for SQLEXPRESS, the default instance of the configuration, when it names none.
	 */
	private void answerBrowser() {
		try {
			byte[] buffer = new byte[1024];
			while (true) {
				DatagramPacket request = new DatagramPacket(buffer, buffer.length);
				_browser.receive(request);
				// Any instance name is answered with this port, whereas the SQL Server Browser
				// answers only for instances that exist.
				String instance = new String(buffer, 1, request.getLength() - 1, StandardCharsets.US_ASCII).replace("\0", "").trim();
				byte[] text = ("ServerName;localhost;InstanceName;" + (instance.isEmpty() ? "SQLEXPRESS" : instance) + ";IsClustered;No;Version;15.0.2000.5;tcp;"
						+ _server.getLocalPort() + ";;").getBytes(StandardCharsets.US_ASCII);
				ByteBuffer answer = ByteBuffer.allocate(3 + text.length).order(ByteOrder.LITTLE_ENDIAN);
				answer.put((byte) 0x05).putShort((short) text.length).put(text);
				_browser.send(new DatagramPacket(answer.array(), answer.capacity(), request.getSocketAddress()));
			}
		} catch (IOException ex) {
			// The browser socket was closed.
		}
	}
	
	/**
	 * One client connection, with its own H2 connection and prepared statement handles.
	 */
	private class Session {
		private Socket _socket;
		private Connection _db;
		private int _version = 0x71000001;
		private Map<Integer, String[]> _prepared = new HashMap<Integer, String[]>();
		private int _nextHandle = 1;
		private int _type;
		
		private Session(Socket socket) {
			_socket = socket;
		}
		
		private void run() {
			try (Socket socket = _socket; Connection db = DriverManager.getConnection(_url)) {
				_db = db;
				DataInputStream in = new DataInputStream(socket.getInputStream());
				OutputStream out = socket.getOutputStream();
				byte[] message;
				while ((message = readMessage(in)) != null) {
					ByteBuffer request = ByteBuffer.wrap(message).order(ByteOrder.LITTLE_ENDIAN);
					Tokens reply = new Tokens();
					if (_type == 0x12) {
						preLogin(reply);
					} else if (_type == 0x10) {
						login(request, reply);
					} else if (_type == 0x01) {
						batch(request, reply);
					} else if (_type == 0x03) {
						rpc(request, reply);
					} else if (_type == 0x06) {
						// The attention is acknowledged at once, and nothing is cancelled, because
						// each statement has already run to its end before the next message is
						// read; SQL Server stops the running batch.
						reply.done(0xFD, 0x20, 0);
					} else {
						break;
					}
					reply.send(out);
				}
			} catch (IOException | SQLException ex) {
				// The client went away, or H2 could not be opened.
			}
		}
		
		/**
		 * Reads the packets of one message up to the one marked end of message.
		 */
		private byte[] readMessage(DataInputStream in) throws IOException {
			ByteArrayOutputStream message = new ByteArrayOutputStream();
			byte[] header = new byte[8];
			do {
				try {
					in.readFully(header);
				} catch (IOException ex) {
					return null;
				}
				_type = header[0];
				byte[] body = new byte[(((header[2] & 0xFF) << 8) | (header[3] & 0xFF)) - 8];
				in.readFully(body);
				message.write(body);
			} while ((header[1] & 0x01) == 0);
			return message.toByteArray();
		}
		
		private boolean modern() {
			return (_version >>> 24) >= 0x72;
		}
		
		/**
		 * Answers with the server version, encryption not supported, a valid instance and no MARS.
		 */
		private void preLogin(Tokens reply) {
			int[][] options = {{0x00, 6}, {0x01, 1}, {0x02, 1}, {0x04, 1}};
			int offset = options.length * 5 + 1;
			for (int[] option : options) {
				reply.b(option[0]).b(offset >> 8).b(offset).b(option[1] >> 8).b(option[1]);
				offset += option[1];
			}
			reply.b(0xFF).b(15).b(0).b(0x07).b(0xD0).b(0).b(0);
			reply.b(0x02).b(0).b(0);
		}
		
		private void login(ByteBuffer request, Tokens reply) {
			_version = request.getInt(4);
			Tokens token = new Tokens();
			token.b(1).b(_version >>> 24).b(_version >>> 16).b(_version >>> 8).b(_version).bVarchar("Microsoft SQL Server").b(15).b(0).b(0x07).b(0xD0);
			reply.b(0xAD).s(token.size()).bytes(token);
			// The database and packet size that the login asks for are ignored: the reply always
			// switches to master and 4096 bytes, whereas SQL Server uses the login's database and
			// can grant the requested size.
			reply.envChange(1, "master".getBytes(StandardCharsets.UTF_16LE), true);
			reply.envChange(7, new byte[]{0x09, 0x04, (byte) 0xD0, 0x00, 0x34}, false);
			reply.envChange(4, "4096".getBytes(StandardCharsets.UTF_16LE), true);
			reply.done(0xFD, 0, 0);
		}
		
		private void skipHeaders(ByteBuffer request) {
			if (modern()) {
				request.position(request.getInt(0));
			}
		}
		
		/**
		 * A SQL batch: session settings are taken without effect, then the rest goes to H2.
		 */
		private void batch(ByteBuffer request, Tokens reply) {
			skipHeaders(request);
			String sql = new String(request.array(), request.position(), request.remaining(), StandardCharsets.UTF_16LE);
			sql = SET_STATEMENT.matcher(sql).replaceAll("").trim();
			if (sql.isEmpty()) {
				reply.done(0xFD, 0, 0);
			} else {
				execute(sql.equalsIgnoreCase("SELECT @@MAX_PRECISION") ? "SELECT 38" : sql, new HashMap<String, Object>(), reply, 0xFD);
			}
		}
		
		private void rpc(ByteBuffer request, Tokens reply) {
			skipHeaders(request);
			int nameLength = request.getShort() & 0xFFFF;
			String procedure;
			if (nameLength == 0xFFFF) {
				procedure = String.valueOf(request.getShort() & 0xFFFF);
			} else {
				procedure = readString(request, nameLength * 2, StandardCharsets.UTF_16LE);
			}
			request.getShort();
			List<String> names = new ArrayList<String>();
			List<Object> values = new ArrayList<Object>();
			while (request.hasRemaining()) {
				names.add(readString(request, (request.get() & 0xFF) * 2, StandardCharsets.UTF_16LE));
				request.get();
				values.add(readValue(request));
			}
			
			Integer handle = null;
			String[] statement;
			int first;
			if (procedure.equals("10") || procedure.equalsIgnoreCase("sp_executesql")) {
				statement = new String[]{(String) values.get(0), values.size() > 1 ? (String) values.get(1) : ""};
				first = 2;
			} else if (procedure.equals("11") || procedure.equals("13") || procedure.equalsIgnoreCase("sp_prepare") || procedure.equalsIgnoreCase("sp_prepexec")) {
				handle = _nextHandle++;
				statement = new String[]{(String) values.get(2), (String) values.get(1)};
				_prepared.put(handle, statement);
				first = 3;
				if (procedure.equals("11") || procedure.equalsIgnoreCase("sp_prepare")) {
					statement = null;
				}
			} else if (procedure.equals("12") || procedure.equalsIgnoreCase("sp_execute")) {
				statement = _prepared.get(((Number) values.get(0)).intValue());
				first = 1;
			} else if (procedure.equals("15") || procedure.equalsIgnoreCase("sp_unprepare")) {
				_prepared.remove(((Number) values.get(0)).intValue());
				statement = null;
				first = values.size();
			} else {
				// Only the five procedures above, by name or by id, are run; SQL Server runs any
				// other stored procedure as well.
				reply.error("Procedure not supported by the stand-in: " + procedure);
				reply.done(0xFE, 0x02, 0);
				return;
			}
			if (statement != null) {
				// The declared parameters, in order, name the values that follow.
				Map<String, Object> parameters = new HashMap<String, Object>();
				Matcher declared = PARAMETER.matcher(statement[1]);
				for (int i = first; i < values.size() && declared.find(); i++) {
					parameters.put(declared.group().toLowerCase(), values.get(i));
				}
				if (!execute(statement[0], parameters, reply, 0xFF)) {
					reply.done(0xFE, 0x02, 0);
					return;
				}
			}
			reply.b(0x79).i(0);
			if (handle != null) {
				reply.b(0xAC).s(0).bVarchar(names.get(0)).b(0x01);
				reply.userType().s(0).b(0x26).b(4).b(4).i(handle);
			}
			reply.done(0xFE, 0, 0);
		}
		
		/**
		 * Runs one statement on H2, with the named parameters bound in place of their names, and
		 * writes its result set or update count, or the error.
		 */
		private boolean execute(String sql, Map<String, Object> parameters, Tokens reply, int doneToken) {
			sql = BRACKETED_TYPE.matcher(sql).replaceAll("$1");
			List<Object> bound = new ArrayList<Object>();
			StringBuffer h2Sql = new StringBuffer();
			Matcher name = PARAMETER.matcher(sql);
			while (name.find()) {
				if (parameters.containsKey(name.group().toLowerCase())) {
					bound.add(parameters.get(name.group().toLowerCase()));
					name.appendReplacement(h2Sql, "?");
				}
			}
			name.appendTail(h2Sql);
			try (PreparedStatement statement = _db.prepareStatement(h2Sql.toString())) {
				for (int i = 0; i < bound.size(); i++) {
					statement.setObject(i + 1, bound.get(i));
				}
				// Inside a procedure more tokens follow the statement's DONEINPROC. The current
				// command tells the driver what kind of count it carries.
				int status = doneToken == 0xFF ? 0x11 : 0x10;
				int command = Arrays.asList("SELECT", "", "INSERT", "DELETE", "UPDATE").indexOf(sql.trim().split("\\s+")[0].toUpperCase());
				command = command < 0 ? 0 : 0xC1 + command;
				if (statement.execute()) {
					reply.done(doneToken, status, command, result(statement.getResultSet(), reply));
				} else {
					reply.done(doneToken, status, command, statement.getUpdateCount());
				}
				return true;
			} catch (SQLException ex) {
				reply.error(ex.getMessage());
				if (doneToken == 0xFD) {
					reply.done(doneToken, 0x02, 0);
				}
				return false;
			}
		}
		
		/**
		 * Writes the result set as COLMETADATA and ROW tokens: integers as INTN, other numbers as
		 * FLTN(8), everything else as NTEXT. Returns the row count.
		 */
		private int result(ResultSet result, Tokens reply) throws SQLException {
			ResultSetMetaData meta = result.getMetaData();
			int columns = meta.getColumnCount();
			int[] kinds = new int[columns];
			reply.b(0x81).s(columns);
			for (int c = 0; c < columns; c++) {
				int type = meta.getColumnType(c + 1);
				kinds[c] = type == Types.INTEGER || type == Types.SMALLINT || type == Types.TINYINT ? 4 : type == Types.BIGINT ? 8
						: type == Types.DOUBLE || type == Types.FLOAT || type == Types.REAL || type == Types.DECIMAL || type == Types.NUMERIC ? 0x6D : 0x63;
				reply.userType().s(0x0001);
				if (kinds[c] == 0x63) {
					reply.b(0x63).i(0x7FFFFFFF).b(0x09).b(0x04).b(0xD0).b(0x00).b(0x34);
					// The table name: one empty part from TDS 7.2 on, an empty string before.
					if (modern()) {
						reply.b(1);
					}
					reply.s(0);
				} else {
					reply.b(kinds[c] == 0x6D ? 0x6D : 0x26).b(kinds[c] == 0x6D ? 8 : kinds[c]);
				}
				reply.bVarchar(meta.getColumnLabel(c + 1));
			}
			int rows = 0;
			while (result.next()) {
				reply.b(0xD1);
				for (int c = 0; c < columns; c++) {
					Object value = result.getObject(c + 1);
					if (value == null) {
						reply.b(0);
					} else if (kinds[c] == 0x63) {
						byte[] text = result.getString(c + 1).getBytes(StandardCharsets.UTF_16LE);
						reply.b(16).bytes(new Tokens().l(0).l(0)).l(0).i(text.length).bytes(text);
					} else if (kinds[c] == 0x6D) {
						reply.b(8).l(Double.doubleToLongBits(result.getDouble(c + 1)));
					} else if (kinds[c] == 8) {
						reply.b(8).l(result.getLong(c + 1));
					} else {
						reply.b(4).i(result.getInt(c + 1));
					}
				}
				rows++;
			}
			return rows;
		}
		
		private String readString(ByteBuffer request, int length, java.nio.charset.Charset charset) {
			String text = new String(request.array(), request.position(), length, charset);
			request.position(request.position() + length);
			return text;
		}
		
		/**
		 * Reads one RPC parameter: its TYPE_INFO, then its value.
		 */
		private Object readValue(ByteBuffer request) {
			int type = request.get() & 0xFF;
			switch (type) {
				case 0x30:
					return (int) request.get();
				case 0x34:
					return (int) request.getShort();
				case 0x38:
					return request.getInt();
				case 0x7F:
					return request.getLong();
				case 0x32:
					return request.get() != 0;
				case 0x3B:
					return request.getFloat();
				case 0x3E:
					return request.getDouble();
				case 0x26:
				case 0x68:
				case 0x6D: {
					request.get();
					int length = request.get();
					if (length == 0) {
						return null;
					}
					if (type == 0x68) {
						return request.get() != 0;
					}
					if (type == 0x6D) {
						return length == 4 ? (double) request.getFloat() : request.getDouble();
					}
					return length == 8 ? request.getLong() : length == 4 ? request.getInt() : length == 2 ? request.getShort() : request.get();
				}
				case 0xE7:
				case 0xEF:
				case 0xA7:
				case 0xAF: {
					java.nio.charset.Charset charset = type == 0xE7 || type == 0xEF ? StandardCharsets.UTF_16LE : StandardCharsets.ISO_8859_1;
					int maxLength = request.getShort() & 0xFFFF;
					request.position(request.position() + 5);
					if (maxLength != 0xFFFF) {
						int length = request.getShort() & 0xFFFF;
						return length == 0xFFFF ? null : readString(request, length, charset);
					}
					// A partly length-prefixed value: a total length, then chunks up to one of 0.
					if (request.getLong() == -1L) {
						return null;
					}
					ByteArrayOutputStream value = new ByteArrayOutputStream();
					for (int chunk = request.getInt(); chunk != 0; chunk = request.getInt()) {
						value.write(request.array(), request.position(), chunk);
						request.position(request.position() + chunk);
					}
					return new String(value.toByteArray(), charset);
				}
				case 0x63:
				case 0x23: {
					request.getInt();
					request.position(request.position() + 5);
					int length = request.getInt();
					return length == -1 ? null : readString(request, length, type == 0x63 ? StandardCharsets.UTF_16LE : StandardCharsets.ISO_8859_1);
				}
				default:
					throw new IllegalArgumentException("Parameter type not supported by the stand-in: " + type);
			}
		}
		
		/**
		 * A little-endian token stream, sent as packets of type 4 of at most 4096 bytes.
		 */
		private class Tokens extends ByteArrayOutputStream {
			private Tokens b(int value) {
				write(value);
				return this;
			}
			
			private Tokens s(int value) {
				return b(value).b(value >> 8);
			}
			
			private Tokens i(int value) {
				return s(value).s(value >> 16);
			}
			
			private Tokens l(long value) {
				return i((int) value).i((int) (value >> 32));
			}
			
			private Tokens bytes(byte[] value) {
				write(value, 0, value.length);
				return this;
			}
			
			private Tokens bytes(Tokens value) {
				return bytes(value.toByteArray());
			}
			
			private Tokens bVarchar(String value) {
				return b(value.length()).bytes(value.getBytes(StandardCharsets.UTF_16LE));
			}
			
			private Tokens userType() {
				return modern() ? i(0) : s(0);
			}
			
			private Tokens envChange(int type, byte[] value, boolean characters) {
				int length = characters ? value.length / 2 : value.length;
				return b(0xE3).s(3 + value.length).b(type).b(length).bytes(value).b(0);
			}
			
			private Tokens done(int token, int status, long rows) {
				return done(token, status, 0, rows);
			}
			
			private Tokens done(int token, int status, int command, long rows) {
				b(token).s(status).s(command);
				return modern() ? l(rows) : i((int) rows);
			}
			
			private Tokens error(String message) {
				Tokens token = new Tokens();
				// Every error goes out with the same fixed number, state and severity and with
				// H2's message, whereas SQL Server sends the number of the specific error.
				token.i(50000).b(1).b(16).s(message.length()).bytes(message.getBytes(StandardCharsets.UTF_16LE)).bVarchar("localhost").bVarchar("");
				if (modern()) {
					token.i(1);
				} else {
					token.s(1);
				}
				return b(0xAA).s(token.size()).bytes(token);
			}
			
			private void send(OutputStream out) throws IOException {
				byte[] data = toByteArray();
				int offset = 0, packet = 1;
				do {
					int length = Math.min(4096 - 8, data.length - offset);
					boolean last = offset + length == data.length;
					out.write(new byte[]{0x04, (byte) (last ? 1 : 0), (byte) ((length + 8) >> 8), (byte) (length + 8), 0, 0, (byte) packet++, 0});
					out.write(data, offset, length);
					offset += length;
				} while (offset < data.length);
				out.flush();
			}
		}
	}
}
