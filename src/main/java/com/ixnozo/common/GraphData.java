/*
 * Keeps a 3-row by 7-column grid of 21 cells, each occupied or not, and converts it to and from a
 * text form. Cells are stored row by row in the array but numbered down each column. getData and
 * setData both walk the grid column by column, so the text lists cells in number order, 1 to 21.
 * setData parses items into a temporary array first and writes the grid only after the loop ends
 * with no item rejected.
 */
package com.ixnozo.common;

import android.util.Log;

public class GraphData {

    private final int DATA_ITEM_COUNT = 21;
    private final int ROW_COUNT = 3;
    private final int COLUMN_COUNT = 7;

    private DataItem[] graphDataItems;

    public GraphData() {
        graphDataItems = new DataItem[DATA_ITEM_COUNT];
        for (int i = 0; i < ROW_COUNT; i++) {
            for (int j = 0; j < COLUMN_COUNT; j++) {
                // The array slot is row-major (i*7+j), while the number counts down columns
                // (j*3+i+1): row 1, column 2 is slot 9 with number 8.
                graphDataItems[i * COLUMN_COUNT + j] = new DataItem(j * ROW_COUNT + i + 1);
                Log.i("graphdebug", "" + (j * ROW_COUNT + i));
            }
        }
    }

    public boolean isFree(int index)
    {
        return graphDataItems[index].isFree();
    }

    public void setIsFree(int index, boolean isFree)
    {
        graphDataItems[index].setIsFree(isFree);
    }

    //将所有数据序列化为字符串
    public String getData() {
        StringBuffer data = new StringBuffer();
        // Column-outer order emits 1,2,3 from column 0, then 4,5,6, giving "1,0;2,0;...;21,0;",
        // which is 96 characters for the full grid.
        for (int j = 0; j < COLUMN_COUNT; j++) {
            for (int i = 0; i < ROW_COUNT; i++) {
                data.append(graphDataItems[i * COLUMN_COUNT + j].toString());
            }
        }
        return data.toString();
    }

    //从传入的字符串中初始化细胞的空闲或占用状态
    public boolean setData(String data) {
        Log.i("graphdebug", "data is " + data);

        int length = data.length();
        int idx = 0;
        int index = 0;
        boolean[] tmpArray = new boolean[DATA_ITEM_COUNT];
        // The full form is 9 four-character items plus 12 five-character items, 96 characters in
        // all; anything shorter than 95 is rejected before parsing starts.
        if (length < 95) {
            Log.i("graphdebug", "string length is incorrect");
            return false;
        }
        while (idx < length - 1) {
            //检测当前数据块
            int semiColonIdx = idx;
            // Stops at the next ';' or at the last character, so a trailing item without ';' still
            // ends at the end of the string.
            while (data.charAt(semiColonIdx) != ';' && semiColonIdx < length - 1) {
                semiColonIdx++;
            }
            Log.i("graphdebug", "idx is " + idx + "semiColonIdx is " + semiColonIdx);
            semiColonIdx++;
            // The slice keeps its ';', which isItemInvalid requires as the final character.
            String itemStr = data.substring(idx, semiColonIdx);
            if (!isItemInvalid(itemStr)) {//数据格式检测未通过
                Log.i("graphdebug", "data is incorrect");
                return false;
            } else {
                int lastBitIndex;
                // The state digit follows the comma: it is at position 2 in "7,1;" and at position
                // 3 in "17,1;".
                if (itemStr.length() == 4) {
                    lastBitIndex = 2;
                } else {
                    lastBitIndex = 3;
                }
                if (itemStr.charAt(lastBitIndex) == '0') {//表示空闲
                    tmpArray[index] = false;
                } else {
                    tmpArray[index] = true;
                }
                // Item numbers are not checked against position; the nth valid item sets the nth
                // cell in column order.
                index++;
            }
            idx = semiColonIdx;
        }

        // Cells beyond the parsed item count get the false default left in tmpArray.
        index = 0;
        for (int j = 0; j < COLUMN_COUNT; j++) {
            for (int i = 0; i < ROW_COUNT; i++) {
                graphDataItems[i * COLUMN_COUNT + j].setIsFree(tmpArray[index]);
                Log.i("graphdebug", "" + tmpArray[index]);
                index++;
            }
        }
        return true;
    }

    /**
     * Returns true only for a well-formed item: one digit 0–9, or two digits with the first 1–9,
     * then ',', then '0' or '1', then ';'. "05,1;" fails because of its leading zero.
     */
    private boolean isItemInvalid(String item) {
        Log.i("graphdebug", "item is " + item);
        if (item.length() == 4 || item.length() == 5) {
            char firstBit = item.charAt(0);
            if (item.length() == 4) {
                if (firstBit > '9' || firstBit < '0') {
                    return false;
                }
            } else {
                if (firstBit > '9' || firstBit < '1') {
                    return false;
                }
                char secondBit = item.charAt(1);
                if (secondBit > '9' || secondBit < '0') {
                    return false;
                }
            }
            char commaBit;
            if (item.length() == 4) {
                commaBit = item.charAt(1);
            } else {
                commaBit = item.charAt(2);
            }
            char lastBit;
            char lastSecondBit;
            if (item.length() == 4) {
                lastBit = item.charAt(2);
            } else {
                lastBit = item.charAt(3);
            }
            if (item.length() == 4) {
                lastSecondBit = item.charAt(3);
            } else {
                lastSecondBit = item.charAt(4);
            }
            if (commaBit == ',' && lastSecondBit == ';') {
                if (lastBit == '0' || lastBit == '1') {
                    return true;
                }
            }

        }
        return false;
    }

    public int getDataSize() {
        return DATA_ITEM_COUNT;
    }

    private class DataItem {
        private int itemIndex;
        private boolean isFree;//为true时表示被占用

        public DataItem(int itemIndex) {
            this.itemIndex = itemIndex;
            isFree = false;
        }

        public boolean isFree() {
            return isFree;
        }

        public void setIsFree(boolean isFree) {
            this.isFree = isFree;
        }

        @Override
        public String toString() {
            StringBuffer sb = new StringBuffer();
            sb.append(itemIndex);
            sb.append(',');
            if (isFree) {
                sb.append('1');
            } else {
                sb.append('0');
            }
            sb.append(';');
            return sb.toString();
        }
    }
}
