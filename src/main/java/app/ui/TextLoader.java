package app.ui;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public final class TextLoader {

	/**
	 * Reads /txt/<id>.txt. CR and LF bytes are dropped, and each '@' ends a chunk that is decoded
	 * and appended followed by '@'. Bytes after the last '@' are not appended.
	 */
	public final String loadText(int id) {
		StringBuffer text = new StringBuffer();

		try {
			InputStream inputStream = this.getClass().getResourceAsStream("/txt/" + id + ".txt");
			ByteArrayOutputStream byteStream = new ByteArrayOutputStream();

			int byteValue;
			while ((byteValue = inputStream.read()) != -1) {
				// Splitting on the byte '@' cannot cut a UTF-8 character, because bytes inside
				// multibyte sequences are always 0x80 or above.
				if (byteValue == '@') {
					String line = new String(byteStream.toByteArray(), "UTF-8");
					text.append(line + "@");
					byteStream.reset();
				} else if (byteValue != '\r' && byteValue != '\n') {
					byteStream.write(byteValue);
				}
			}
			inputStream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return text.toString();
	}
}
