/*
 * Measures and cuts strings by a width where characters above code 256 count as two, and turns
 * text into a digit string whose neighbouring characters are swapped.
 */
package cn.com.selmelin.android.util;

public class StringUtil {

    /**
     * Description: 判断字符串为中文还是长度 小于它，中文按两个长度计算 <br/>
     *
     * @param value
     * @param enLen
     * @return 最终结果
     */
    public static String subStr(String value, int enLen) {
        // The quick check compares default-charset byte length, but the cut uses char weights:
        // "ab中文" with enLen 4 keeps "ab中", since weights 1,1,2 reach 4 and the next would make 6.
        if (value.getBytes().length > enLen) {
            int len = 0;
            StringBuffer sb = new StringBuffer();
            char[] chars = value.toCharArray();
            for (int i = 0; i < chars.length; i++) {

                if (chars[i] > 256) {
                    len += 2;
                } else {
                    len++;
                }
                if (len > enLen) {
                    break;
                }
                sb.append(chars[i]);
            }
            value = sb.toString();
        }
        return value;
    }

    /**
     * Description: 判断字符串为中文还是长度 ，中文按照两个计算，计算总长度 <br/>
     *
     * @param eName
     * @return
     */
    public static int getEnLen(String eName) {
        int len = 0;
        char[] chars = eName.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            if (chars[i] > 256) {
                len += 2;
            } else {
                len++;
            }

        }
        return len;
    }

    public static String[] jodh(String ascii) {

        String[] charArr2 = (" " + ascii.trim()).split(""); // Java 8 起 split("") 无开头空串，补一位供下面跳过
        String[] charArr = new String[charArr2.length - 1];
        // Drops the padding space at index 0, leaving one single-character string per character of
        // the trimmed input.
        for (int i = 1; i < charArr2.length; i++) {
            charArr[i - 1] = charArr2[i];
        }

        for (int i = 0; i < charArr.length; i++) {
            // Swaps pairs (0,1),(2,3) and so on, while an odd last element stays put, so "12345"
            // becomes 2,1,4,3,5 and applying it twice restores the input.
            if (i % 2 == 0 && i < charArr.length - 1) {// 判断奇偶数
                String temp = charArr[i];
                charArr[i] = charArr[i + 1];
                charArr[i + 1] = temp;
            }
        }
        return charArr;

    }

    // 解密
    public static String asciiToString(String change) {
        String[] charArr = jodh(change);
        StringBuffer sbu = new StringBuffer();

        for (int i = 0; i < charArr.length; i += 3) {
            // Reads groups of three digits as char codes, so the input length must be a multiple
            // of three.
            int a = Integer.parseInt(charArr[i] + charArr[i + 1] + charArr[i + 2]);
            sbu.append((char) a);
        }
        return sbu.toString();
    }

    // 加密
    public static String stringToAscii(String value) {
        char[] charArr = value.toCharArray();
        String asciiStr = "";
        String temp = "";
        String jodhStr = "";
        for (int i = 0; i < charArr.length; i++) {
            temp = String.valueOf(charArr[i] + 0);
            if (temp.length() == 3) {
                asciiStr = asciiStr + temp;
            } else {

                // Only one zero is added, so only codes 10 to 999 give the three-digit groups
                // asciiToString expects; 'A' gives "065", which the swap turns into "605".
                asciiStr = asciiStr + "0" + temp;
            }

        }

        String[] charArr2 = jodh(asciiStr);
        for (int i = 0; i < charArr2.length; i++) {
            jodhStr += charArr2[i];
        }

        return jodhStr;

    }

}
