/*
 * Decodes a multimeter's display packets into a reading string plus the names of its lit indicator
 * segments. getData takes a 14-byte packet directly, or joins two shorter packets through
 * mergeArr, which keeps the first half in the static mByte until the next call. Short packets are
 * accepted only when their upper hex digits rise by one from byte to byte. Each byte's upper digit
 * picks a segment table and its lower four bits choose entries from it. getNumber and
 * getPointIndex then match and remove the digit and decimal-point segments, leaving units and
 * flags in the list.
 */
package zalvotia.net.cn.iMultimeterLibrary.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 数据工具类
 */

public class MultimeterConfig {
	/**
     * 协议开头标识
     */
	public static final byte FLAG = (byte) 0xAC;
	public static final byte DEVICE_TYPE = (byte) 0xFF;
	/**
     * 段码数字0-9
     */
	public static final int NUMBER_0 = 0;
	public static final int NUMBER_1 = 1;
	public static final int NUMBER_2 = 2;
	public static final int NUMBER_3 = 3;
	public static final int NUMBER_4 = 4;
	public static final int NUMBER_5 = 5;
	public static final int NUMBER_6 = 6;
	public static final int NUMBER_7 = 7;
	public static final int NUMBER_8 = 8;
	public static final int NUMBER_9 = 9;
	/**
	 * Doubles as the upper-digit value that selects seg10 in getAllSeg and as the key of the
	 * three-segment pattern that getNumber reports as NUMBER_STR_L.
	 */
	public static final int NUMBER_L = 10;
	public static final String NUMBER_STR_L = "L";

	/**
	 * 段码
	 */
	public static final String C = "C";
	/**
     * A段码
     */
	public static final String A1 = "A1";
	public static final String A2 = "A2";
	public static final String A3 = "A3";
	public static final String A4 = "A4";
	public static final String A5 = "A5";
	public static final String A6 = "A6";
	public static final String A7 = "A7";
	/**
     * 小数点
     */
	private static final String POINT = ".";
	/**
	 * Tell getData after which digit the point goes: P1 after digit A, P2 after B, P3 after C, and
	 * POINT_NO puts none.
	 */
	public static final int POINT_P1 = 1;
	public static final int POINT_P2 = 2;
	public static final int POINT_P3 = 3;
	public static final int POINT_NO = 4;
	public static final String P1 = "P1";
	public static final String P2 = "P2";
	public static final String P3 = "P3";
	/**
     * B段码
     */
	public static final String B1 = "B1";
	public static final String B2 = "B2";
	public static final String B3 = "B3";
	public static final String B4 = "B4";
	public static final String B5 = "B5";
	public static final String B6 = "B6";
	public static final String B7 = "B7";
	/**
     * C段码
     */
	public static final String C1 = "C1";
	public static final String C2 = "C2";
	public static final String C3 = "C3";
	public static final String C4 = "C4";
	public static final String C5 = "C5";
	public static final String C6 = "C6";
	public static final String C7 = "C7";
	/**
     * D段码
    */
	public static final String D1 = "D1";
	public static final String D2 = "D2";
	public static final String D3 = "D3";
	public static final String D4 = "D4";
	public static final String D5 = "D5";
	public static final String D6 = "D6";
	public static final String D7 = "D7";
	public static final String C2_C1 = "C2_C1";
	public static final String m = "m";
	public static final String n = "n";
	public static final String u = "u";
	public static final String PERCENT = "%";


	public static final String F = "F";
	public static final String K = "K";
	public static final String M = "M";

	public static final String AC = "AC";
	public static final String DC = "DC";
	public static final String DIODE = "DIODE";
	public static final String OHM = "OHM";
	public static final String V = "V";
	public static final String Hz = "Hz";
	public static final String A = "A";
	public static final String BATTERY = "BATTERY";
	public static final String HOLD = "HOLD";
	public static final String PC_LINK = "PC_LINK";
	public static final String HORN = "HORN";
	public static final String MINUS = "MINUS";
	public static final String Triangle = "Triangle";
	public static final String AUTO = "AUTO";

	/**
	 * 段码数据集合
	 */
	public static final String[] seg1 = {AC, DC, AUTO, PC_LINK};
	public static final String[] seg2 = {MINUS, A5, A6, A1};
	public static final String[] seg3 = {A4, A3, A7, A2};
	public static final String[] seg4 = {P1, B5, B6, B1};
	public static final String[] seg5 = {B4, B3, B7, B2};
	public static final String[] seg6 = {P2, C5, C6, C1};
	public static final String[] seg7 = {C4, C3, C7, C2};
	public static final String[] seg8 = {P3, D5, D6, D1};
	public static final String[] seg9 = {D4, D3, D7, D2};
	public static final String[] seg10 = {u, n, K, DIODE};
	public static final String[] seg11 = {m, PERCENT, M, HORN};
	public static final String[] seg12 = {F, OHM, Triangle, HOLD};
	public static final String[] seg13 = {A, V, Hz, BATTERY};
	/**
	 * Only the second bit names a segment here; a set bit in any other position adds an empty
	 * string to the list.
	 */
	public static final String[] seg14 = {"", C, "", ""};

	/**
	 * Prefixes that getNumberList joins with 1 to 7 to name the seven segments of digit positions
	 * A to D, such as B1 to B7.
	 */
	public static final String TYPE_STR_A = "A";
	public static final String TYPE_STR_B = "B";
	public static final String TYPE_STR_C = "C";
	public static final String TYPE_STR_D = "D";

	/**
	 * 类的标识
	 */
	private static final String TAG = "MultimeterConfig";

	/**
	 * First half of a split frame, kept between getData calls until a later short packet arrives;
	 * each path in mergeArr that joins it sets it back to null.
	 */
	private static byte[] mByte = null;

	/**
	 * 验证数据：每个byte的前4位须比前一个大1
	 * @param bytes
	 * @return
	 */
	private static boolean checkData(byte[] bytes) {
		// i advances inside the body through ++i, so each step compares bytes i and i+1. Upper
		// digits 1,2,3 pass, while 1,3 or 2,1 fail, and a one-byte array passes at once.
		for (int i = 0; i < bytes.length; ) {
			if (i == bytes.length -1){
				return true;
			} else {
				int current = getUpperDigit(bytes[i]);
				int next = getUpperDigit(bytes[++i]);
				if (current == -1 || next == -1 || next - current != 1) {
					return false;
				}
			}
		}
		// Reached only for an empty array, which is rejected.
		return false;
	}

	//获取该byte的前4的位
	private static int getUpperDigit(byte b) {
		// Upper hex digit of the two-character form from ParseData.binaryToHex. It is -1 when that
		// form has another length, which checkData rejects.
		if (ParseData.binaryToHex(b).length() == 2) {
			String str = ParseData.binaryToHex(b).substring(0, 1);
			return Integer.parseInt(str, 16);
		} else {
			return -1;
		}
	}

	//获取该byte的后4的位
	private static String getSeg(byte b) {
		// The lower hex digit is the last character of this two-character form. Characters 4 to 7
		// of ParseData.byteToBit's string for it are returned in order, and getSegStr matches them
		// against a table left to right.
		String str = ParseData.binaryToHex(b);
		if (str.length() == 2) {
			byte by = ParseData.toByte(str.charAt(str.length() - 1));
			String binary = ParseData.byteToBit(by);
			return binary.substring(4, 8);
		} else {
			// Null marks the same bytes for which getUpperDigit returns -1.
			return null;
		}
	}

	/**
	 * byte数据合并
	 *
	 * @return
	 */
	private static byte[] mergeArr(byte[] moreByte) {
		// A short packet must pass the rising-digit check on its own before it is kept or joined;
		// if it fails while a half is held, that half stays for the next call.
		if (checkData(moreByte)) {
			if (mByte == null) {
				// Only a packet whose first upper digit is 1 can start a frame. Any other is
				// dropped while nothing is held, and both cases return null.
				if (getUpperDigit(moreByte[0]) == 1) {
					mByte = moreByte;
				}
			} else {
				// The held half is cleared before the check, so a joined frame that fails is
				// dropped whole and the next packet must start again at digit 1. For example,
				// halves with upper digits 1 to 7 and 8 to 14 join into one 14-byte frame.
				byte[] merged = concat(mByte, moreByte);
				mByte = null;
				if (checkData(merged)) {
					return merged;
				}
			}
		}
		return null;
	}

	private static byte[] concat(byte[] first, byte[] second) {
		// Arrays.copyOf pads with zeros past the first array, and the second array then overwrites
		// that tail.
		byte[] result = Arrays.copyOf(first, first.length + second.length);
		System.arraycopy(second, 0, result, first.length, second.length);
		return result;
	}

	/**
	 * 数据解析
	 *
	 * @param data
	 *
	 * @return
	 */
	private static List<String> getDataStr(byte[] data) {
		List<String> dataAll = new ArrayList<String>();
		// Only a frame of exactly 14 bytes is read; any other length gives an empty list, which
		// getData turns into an empty reading string.
		if (data.length == 14) {
			for (int i = 0; i < data.length; i++) {
				dataAll.addAll(getAllSeg(data[i]));
			}
		}
		return dataAll;
	}

	/**
	 * 数据解析
	 *
	 * @return
	 */
	private static List<String> getAllSeg(byte b) {
		List<String> data = new ArrayList<String>();
		int mHex = getUpperDigit(b);
		String mSeg = getSeg(b);
		if (mSeg == null) {
			return data;
		}
		// Upper digits 1 to 14 select seg1 to seg14, while 0 and 15 match no case and add nothing.
		switch (mHex) {
			case NUMBER_1:
				data.addAll(getSegStr(mSeg, seg1));
				break;
			case NUMBER_2:
				data.addAll(getSegStr(mSeg, seg2));
				break;
			case NUMBER_3:
				data.addAll(getSegStr(mSeg, seg3));
				break;
			case NUMBER_4:
				data.addAll(getSegStr(mSeg, seg4));
				break;
			case NUMBER_5:
				data.addAll(getSegStr(mSeg, seg5));
				break;
			case NUMBER_6:
				data.addAll(getSegStr(mSeg, seg6));
				break;
			case NUMBER_7:
				data.addAll(getSegStr(mSeg, seg7));
				break;
			case NUMBER_8:
				data.addAll(getSegStr(mSeg, seg8));
				break;
			case NUMBER_9:
				data.addAll(getSegStr(mSeg, seg9));
				break;
			case NUMBER_L:
				data.addAll(getSegStr(mSeg, seg10));
				break;
			case 11:
				data.addAll(getSegStr(mSeg, seg11));
				break;
			case 12:
				data.addAll(getSegStr(mSeg, seg12));
				break;
			case 13:
				data.addAll(getSegStr(mSeg, seg13));
				break;
			case 14:
				data.addAll(getSegStr(mSeg, seg14));
				break;
		}
		return data;
	}

	/**
	 * 数据解析
	 *
	 * @param mSeg
	 * @param segTable
	 *
	 * @return
	 */
	private static List<String> getSegStr(String mSeg, String[] segTable) {
		List<String> data = new ArrayList<String>();
		// A bit string whose length differs from the table's yields nothing.
		if (mSeg.length() == segTable.length) {
			for (int i = 0; i < segTable.length; i++) {
				if (mSeg.charAt(i) == '1') {
					data.add(segTable[i]);
				}
			}
		}
		return data;
	}

	/**
	 * 对外输出
	 *
	 * @param bytes 数据，长度小于14时与上一包合并
	 *
	 * @return 处理后的数据
	 */
	public static Map<String, List<String>> getData(byte[] bytes) {
		byte[] merged = null;
		// Packets shorter than 14 bytes go through mergeArr. Longer or equal ones are used as they
		// are, without the rising-digit check.
		if (bytes.length < 14) {
			merged = mergeArr(bytes);
		} else {
			merged = bytes;
		}
		if (null == merged) {
			// Null while the first half of a split frame is held, or when a short packet or joined
			// frame is rejected.
			return null;
		}
		// data is a mutable list that getNumber and getPointIndex shrink as they consume digit and
		// point segments.
		List<String> data = getDataStr(merged);
		Map<String, List<String>> map = new HashMap<String, List<String>>();
		StringBuffer result = new StringBuffer();
		result.append(getNumber(TYPE_STR_A, data));
		// Called after digit A is read, and the point it removes decides where the '.' goes. For
		// example, digits 1,2,3,4 with P2 give 12.34.
		int type = getPointIndex(data);
		switch (type) {
			case POINT_P1:
				result.append(POINT);
				result.append(getNumber(TYPE_STR_B, data));
				result.append(getNumber(TYPE_STR_C, data));
				result.append(getNumber(TYPE_STR_D, data));
				break;
			case POINT_P2:
				result.append(getNumber(TYPE_STR_B, data));
				result.append(POINT);
				result.append(getNumber(TYPE_STR_C, data));
				result.append(getNumber(TYPE_STR_D, data));
				break;
			case POINT_P3:
				result.append(getNumber(TYPE_STR_B, data));
				result.append(getNumber(TYPE_STR_C, data));
				result.append(POINT);
				result.append(getNumber(TYPE_STR_D, data));
				break;
			case POINT_NO:
				result.append(getNumber(TYPE_STR_B, data));
				result.append(getNumber(TYPE_STR_C, data));
				result.append(getNumber(TYPE_STR_D, data));
				break;
		}

		// The map has one entry: the reading as key, and as value the segment names left after the
		// digits and point were removed, such as units and mode flags.
		map.put(result.toString(), data);
		return map;
	}

	/**
	 * 从对应的段码中获取数字
	 *
	 * @param type 位数
	 * @param data 数据
	 *
	 * @return 数字
	 */
	private static String getNumber(String type, List<String> data) {
		// Patterns are tried from the largest segment sets down, because containsAll also matches
		// a subset. 8 contains every other pattern, 9 contains 3, 4 and 7, 6 contains 5 and L, 3
		// contains 7, and 0 contains 7, L and 1, so trying 0 first would read an 8 as 0. Matched
		// segments are removed so they are not reused or left among the flags.
		if (data.containsAll(getNumberList(type, NUMBER_8))) {
			data.removeAll(getNumberList(type, NUMBER_8));
			return String.valueOf(NUMBER_8);
		} else if (data.containsAll(getNumberList(type, NUMBER_0))) {
			data.removeAll(getNumberList(type, NUMBER_0));
			return String.valueOf(NUMBER_0);
		} else if (data.containsAll(getNumberList(type, NUMBER_6))) {
			data.removeAll(getNumberList(type, NUMBER_6));
			return String.valueOf(NUMBER_6);
		} else if (data.containsAll(getNumberList(type, NUMBER_9))) {
			data.removeAll(getNumberList(type, NUMBER_9));
			return String.valueOf(NUMBER_9);
		} else if (data.containsAll(getNumberList(type, NUMBER_2))) {
			data.removeAll(getNumberList(type, NUMBER_2));
			return String.valueOf(NUMBER_2);
		} else if (data.containsAll(getNumberList(type, NUMBER_3))) {
			data.removeAll(getNumberList(type, NUMBER_3));
			return String.valueOf(NUMBER_3);
		} else if (data.containsAll(getNumberList(type, NUMBER_5))) {
			data.removeAll(getNumberList(type, NUMBER_5));
			return String.valueOf(NUMBER_5);
		} else if (data.containsAll(getNumberList(type, NUMBER_4))) {
			data.removeAll(getNumberList(type, NUMBER_4));
			return String.valueOf(NUMBER_4);
		} else if (data.containsAll(getNumberList(type, NUMBER_7))) {
			data.removeAll(getNumberList(type, NUMBER_7));
			return String.valueOf(NUMBER_7);
		} else if (data.containsAll(getNumberList(type, NUMBER_L))) {
			data.removeAll(getNumberList(type, NUMBER_L));
			return NUMBER_STR_L;
		} else if (data.containsAll(getNumberList(type, NUMBER_1))) {
			data.removeAll(getNumberList(type, NUMBER_1));
			return String.valueOf(NUMBER_1);
		}
		// Reached when no pattern matches, such as for an unlit digit, which then adds nothing to
		// the reading.
		return "";
	}

	/**
	 * 获取位数
	 *
	 * @param data 数据
	 *
	 * @return 位数
	 */
	private static int getPointIndex(List<String> data) {
		// Only the first of P1, P2 and P3 found is removed; any further point name stays in the
		// list.
		if (data.contains(P1)) {
			data.remove(P1);
			return POINT_P1;
		} else if (data.contains(P2)) {
			data.remove(P2);
			return POINT_P2;
		} else if (data.contains(P3)) {
			data.remove(P3);
			return POINT_P3;
		} else {
			return POINT_NO;
		}
	}

	//获取段码
	private static List<String> getNumberList(String type, int number) {
		List<String> data = new ArrayList<String>();
		// Segment names are the position prefix plus 1 to 7, such as A1 to A7, and each case below
		// lists the segments that digit lights; for example, 1 is segments 2 and 3.
		String type1 = new StringBuffer().append(type).append("1").toString();
		String type2 = new StringBuffer().append(type).append("2").toString();
		String type3 = new StringBuffer().append(type).append("3").toString();
		String type4 = new StringBuffer().append(type).append("4").toString();
		String type5 = new StringBuffer().append(type).append("5").toString();
		String type6 = new StringBuffer().append(type).append("6").toString();
		String type7 = new StringBuffer().append(type).append("7").toString();
		switch (number) {
			case NUMBER_0:
				data.add(type1);
				data.add(type2);
				data.add(type3);
				data.add(type4);
				data.add(type5);
				data.add(type6);
				break;
			case NUMBER_1:
				data.add(type2);
				data.add(type3);
				break;
			case NUMBER_2:
				data.add(type1);
				data.add(type2);
				data.add(type4);
				data.add(type5);
				data.add(type7);
				break;
			case NUMBER_3:
				data.add(type1);
				data.add(type2);
				data.add(type3);
				data.add(type4);
				data.add(type7);
				break;
			case NUMBER_4:
				data.add(type2);
				data.add(type3);
				data.add(type6);
				data.add(type7);
				break;
			case NUMBER_5:
				data.add(type1);
				data.add(type3);
				data.add(type4);
				data.add(type6);
				data.add(type7);
				break;
			case NUMBER_6:
				data.add(type1);
				data.add(type3);
				data.add(type4);
				data.add(type5);
				data.add(type6);
				data.add(type7);
				break;
			case NUMBER_7:
				data.add(type1);
				data.add(type2);
				data.add(type3);
				break;
			case NUMBER_8:
				data.add(type1);
				data.add(type2);
				data.add(type3);
				data.add(type4);
				data.add(type5);
				data.add(type6);
				data.add(type7);
				break;
			case NUMBER_9:
				data.add(type1);
				data.add(type2);
				data.add(type3);
				data.add(type4);
				data.add(type6);
				data.add(type7);
				break;
			// L lights segments 4, 5 and 6 of the position.
			case NUMBER_L:
				data.add(type4);
				data.add(type5);
				data.add(type6);
				break;
		}
		return data;
	}
}
