import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class ScoreSubmitter implements Runnable {
	public int requestType;
	public String gameKey;
	public String playerName;
	public String gameId;
	public String score;
	public String scoreGroup = "score";
	public String url;
	public byte[] requestBody;
	public int headerLength;
	public Hashtable extraParams;
	
	public ScoreSubmitter(String url, int requestType, String gameKey, String gameId) {
		this.extraParams = new Hashtable();
		this.url = url;
		this.requestType = requestType;
		this.gameKey = gameKey;
		this.gameId = gameId;
	}
	
	/**
	 * Builds the request body and sends it on a new thread.
	 */
	public void submit() {
		try {
			long requestId;
			ByteArrayOutputStream bos;
			DataOutputStream dos;
			Enumeration keysEn;
			
			requestId = System.currentTimeMillis();
				
			// Create request body
			bos = new ByteArrayOutputStream();
			dos = new DataOutputStream(bos);
			
			// Write operation request type
			dos.writeInt(requestType);
		
			// Write the game id and key
			dos.writeUTF(gameId);
			dos.writeUTF(gameKey);
		
			headerLength = bos.size();
		
			// Write parameters specific to an operation
			switch (requestType) {
			case 1:
			case 101:
				dos.writeUTF("playerName");
				dos.writeUTF(playerName);
			
				dos.writeUTF("scoreGroup");
				dos.writeUTF(scoreGroup);
			
				dos.writeUTF("score");
				dos.writeUTF(score);
				
				break;
			}
		
			// Write number of scores returned as additional info
			dos.writeUTF("ap-numReturnedScores");
			dos.writeUTF("5");
			
			// Write request id
			dos.writeUTF("requestId");
			dos.writeUTF(requestId + "");
		
			// Write extra parameters from hash
			keysEn = this.extraParams.keys();

			while (keysEn.hasMoreElements()) {
				String k = (String)keysEn.nextElement();
				String v = (String)extraParams.get(k);
				
				dos.writeUTF(k);
				dos.writeUTF(v);
			}
			
			// Convert request to byte array
			this.requestBody = bos.toByteArray();

			// Open a connection asynchronously
			(new Thread(this)).start();
			
		} catch (Exception e) {
		}

	}
	
	public void run() {
		HttpConnection conn;
		OutputStream os;
		DataInputStream dis;
		byte[] buffer = null;
		
		conn = null;

		
		try {
			
			// Open connection
			conn = (HttpConnection)Connector.open(this.url);
		
			// XOR the request body after the header with the secret
			if ("SCORE_SECRET_PLACEHOLDER" != null && "SCORE_SECRET_PLACEHOLDER".length() > 0) {
				byte[] key = "SCORE_SECRET_PLACEHOLDER".getBytes();
				
				for (int i = headerLength; i < requestBody.length; i++) {
					
					requestBody[i] ^= key[i % key.length];
				}
			}

			// Write request headers
			conn.setRequestMethod(HttpConnection.POST);
			conn.setRequestProperty("Content-Length",  Integer.toString(requestBody.length));
			conn.setRequestProperty("Connection", "close");

			// Open output stream
			os = conn.openOutputStream();
		
			// Send request body to the server
			os.write(requestBody);
			os.close();

			// Read response
			dis = conn.openDataInputStream();

			// Get response code
			int responseCode = conn.getResponseCode();
 
			// Check response code
			if (responseCode != HttpConnection.HTTP_OK) {
				throw new Exception("Server error: " + responseCode);
			}
		
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			int b;

			while((b = dis.read()) != -1) {
				baos.write(b);
			}

			buffer = baos.toByteArray();
			
			baos.close();
			dis.close();
			
		} catch (Exception e) {
		} finally {
	        if (conn != null) {
	            try {
	                conn.close();
	            } catch (Exception e) {
	                // Log error
	                e.printStackTrace();
	            }
	        }
		}

		GameScreen.instance.onServerResponse(buffer);
	}

}
