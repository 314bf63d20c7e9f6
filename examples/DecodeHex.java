import com.solvalio.android.codec.DataReader;
import com.solvalio.android.codec.MqDecoder;

/**
 * Decodes COUNT bytes, eight bits each and first bit highest, from the coded bytes HEX, all under
 * one context, and prints them as hex, then the decoder's position.
 */
public class DecodeHex {

	public static void main(String[] args) {
		String hex = args[0];
		byte[] coded = new byte[hex.length() / 2];
		for (int i = 0; i < coded.length; i++) {
			coded[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		MqDecoder decoder = new MqDecoder(new DataReader(coded));
		byte[] cx = new byte[1];
		StringBuilder out = new StringBuilder();
		for (int n = Integer.parseInt(args[1]); n > 0; n--) {
			int b = 0;
			for (int bit = 0; bit < 8; bit++) {
				b = (b << 1) | (decoder.decodeBit(cx, 0) ? 1 : 0);
			}
			out.append(String.format("%02X", b));
		}
		System.out.println(out);
		System.out.println("position " + decoder.getPosition());
	}
}
