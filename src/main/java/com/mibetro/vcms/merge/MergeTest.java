package com.mibetro.vcms.merge;

import java.io.IOException;

public class MergeTest {

    /**
     * <pre>
     * Description:入口
     *
     * Other:args[0]：数据库路径
     * args[1]：语言类型
     *
     * </pre>
     *
     * @param args
     */
    public static void main(String[] args) throws IOException {
        // Both arguments are required; a missing one throws ArrayIndexOutOfBoundsException, and a
        // non-numeric language throws NumberFormatException before any merge runs.
        new MergeTest().mergeTest(args[0], Integer.parseInt(args[1]));
    }

    /**
     * <pre>
     * Description:依次执行初始化及各项合并，返回各步骤结果之和；
     * 任一步骤抛出异常时，结果加一后返回
     * </pre>
     *
     * @param pDesPath
     *            String 数据库路径
     *
     * @param pLan
     *            int 语言设定
     * @return int 各步骤结果之和
     * @throws IOException
     */
    public int mergeTest(String pDesPath, int pLan) throws IOException {
        Merge m = new Merge(Merge.join(System.getProperty("user.dir"), "merge.log"),
                                       pDesPath, "usmsc", 1);
        int ret = 0;

        try {
            // The steps run in this order.
            ret = m.initDB();
            ret += m.mergeTables();
            ret += m.mergeViews();
            ret += m.mergeTriggers();
            ret += m.mergeProcedures();
            ret += m.mergeBasicData(pLan);
        } catch (Exception e) {
            // Later steps are skipped, and the partial sum plus one is returned.
            ret++;
        }
        return ret;
    }
}
