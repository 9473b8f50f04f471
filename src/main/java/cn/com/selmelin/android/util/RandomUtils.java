/*
 * Draws random numbers below ws until one has four distinct low decimal digits, then returns it as
 * text padded with zeros on the right.
 */
package cn.com.selmelin.android.util;

import java.util.Arrays;
import java.util.Random;

public class RandomUtils {

    public static String getRandom(int ws){

        Random ran = new Random();
        for(;;){
            //获得0到ws-1之间的随机数
            int n = ran.nextInt(ws);
            //记住此时的n值
            int r = n;
            //创建一个数组，此数组用于记住取余和除以10所得的值。
            int[] bs = new int[4];
            for(int i = 0;i<bs.length;i++){
                bs[i] = n%10;
                n/=10;
            }
            //数组升序排序
            Arrays.sort(bs);

            //遍历数组是否有相同的元素
            int i = 1;
            // After sorting, a repeated digit sits next to its copy, so one pass over neighbours
            // finds it; digits above the fourth are never checked.
            for(;i<bs.length;i++){
                if(bs[i-1]==bs[i])
                    break;
            }

            //如果相等，结束当次循环，进行下一次循环，否则结束for(;;){}循环。
            if(i!=bs.length){
                continue;
            }else{
                // Example: r = 123 gives digits 3,2,1,0, all distinct, and returns "1230"; ws must
                // exceed 123 or no draw can pass.
                return flushLeft('0',4,r+"");
            }
        }
    }



    /**
     * 左对齐添加字符
     */
    private static String flushLeft(char c, long length, String content) {
        String cs = "";
        // Content longer than length is returned unchanged; padding goes after the text, not
        // before it.
        if (content.length() <= length) {
            for (int i = 0; i < length - content.length(); i++) {
                cs += c;
            }
        }
        return content + cs;
    }


}
