/*
 * Tests Merge, which reads SQL scripts from category folders under a root and writes one combined
 * shell script into each folder. They also test MergeTest, which runs every step and sums their
 * return codes. Before each test, fresh fixture scripts are written into a temporary folder. Each
 * test then builds a Merge from a log path, that root, a database name and a flag (1 in the
 * install-mode tests, 0 in the update-mode ones), and checks substrings, relative positions and
 * return codes in the generated files and the log.
 */
package com.mibetro.vcms.merge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MergeJobsTest {

    /**
     * JUnit gives each test a new directory and deletes it afterwards, so a shell script generated
     * by one test never shows up in another test's folders.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Merge reads its inputs from here and writes each generated shell script back into the same
     * category folder.
     */
    private File root;
    /**
     * The log sits in the temporary root, outside the scripts folder, so no step reads it as a
     * script; tests check only its tail.
     */
    private String log;

    @Before
    public void writeScripts() throws IOException {
        root = tmp.newFolder("scripts");
        log = new File(tmp.getRoot(), "test.log").getPath();
        // t_role covers several cases at once: a multi-line CREATE in upper case, a quoted
        // default, a trailing primary key alter, a unique index and an INSERT. The install test
        // expects the CREATE flattened onto one line with its quotes escaped.
        write("tables/t_role.sql", "CREATE TABLE t_role (\n  role_id int(11) NOT NULL,\n"
                + "  role_name varchar(20) DEFAULT 'guest',\n  price decimal(10,2)\n);\n"
                + "alter table t_role add primary key (role_id);\n"
                + "create unique index uk_role_name on t_role (role_name);\n"
                + "INSERT INTO t_role VALUES (1, 'admin');\n");
        // t_user declares its primary key inline and then uses every other alter form (index,
        // unique constraint, unique key, foreign key), so each form can be found under its own
        // index_name check.
        write("tables/t_user.sql", "create table t_user (user_id int not null, role_id int(11), primary key (user_id));\n"
                + "alter table t_user add index idx_user_role (role_id);\n"
                + "alter table t_user add constraint uk_user_id unique (user_id);\n"
                + "alter table t_user add unique key uk_user_role (role_id);\n"
                + "alter table t_user add constraint fk_user_role foreign key (role_id) references t_role (role_id);\n");
        // A procedure with a declare block placed among the tables, which the install test expects
        // to be moved into the declare section.
        write("tables/p_seq.sql", "create procedure p_seq()\nbegin\n  declare v int;\n  set v = 1;\nend;\n");
        // Views, triggers and routines all name the usmsc schema, so assertCopied can check that
        // every occurrence is replaced by the target database name.
        write("views/v_role.sql", "create view usmsc.v_role as select * from usmsc.t_role;\n");
        write("views/v_user.sql", "create view usmsc.v_user as select * from usmsc.t_user;\n");
        write("triggers/tr_role.sql", "create trigger usmsc.tr_role before insert on t_role for each row set @n = 1;\n");
        write("triggers/tr_user.sql", "create trigger usmsc.tr_user before insert on t_user for each row set @n = 2;\n");
        write("procedure/f_one.sql", "create function usmsc.f_one() returns int return 1;\n");
        write("procedure/p_two.sql", "create procedure usmsc.p_two() select 2;\n");
        // The control file lists t_user before t_role, against alphabetical order, so the
        // basic-data test can show that output order follows this file.
        write("db_basic_data/basic.ctl", "usmsc.t_user\nusmsc.t_role\n");
        write("db_basic_data/t_role.sql", "INSERT INTO usmsc.t_role VALUES (1, 'admin');\n");
        write("db_basic_data/t_user.sql", "insert  into t_user VALUES (1, 1);\n");
        // The _en folder is read when mergeBasicData gets 1; its control file lists only t_role.
        write("db_basic_data_en/basic.ctl", "usmsc.t_role\n");
        write("db_basic_data_en/t_role.sql", "INSERT INTO usmsc.t_role VALUES (1, 'administrator');\n");
    }

    private void write(String path, String content) throws IOException {
        File f = new File(root, path);
        // Creates the category folder on the first file written into it.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Decodes as UTF-8 so the Chinese log messages compare equal to the literals in the
     * assertions.
     */
    private String read(String path) throws IOException {
        return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
    }

    private String read(String folder, String file) throws IOException {
        return read(Merge.join(root.getPath(), folder, file));
    }

    private Merge merge(String dbname, int iouFlag) {
        return new Merge(log, root.getPath(), dbname, iouFlag);
    }

    @Test
    public void startRunsEveryStepAndSumsTheirResults() throws IOException {
        // MergeTest writes its progress into merge.log in the working directory. Its length is
        // taken first so only text added by this run is checked, because the file may already hold
        // earlier runs.
        File mergeLog = new File(System.getProperty("user.dir"), "merge.log");
        long before = mergeLog.length();
        // 0 means every step returned 0.
        assertEquals(0, new MergeTest().mergeTest(root.getPath(), 0));
        assertTrue(new File(root, "init_db.sql").exists());
        assertTrue(read("tables", "table_shell_merge_mysql.sql").contains("table_name='t_user'"));
        assertTrue(read("db_basic_data", "basic_data_shell_merge_mysql.sql").contains("INSERT INTO usmsc.t_role"));
        byte[] all = Files.readAllBytes(mergeLog.toPath());
        // Decoding starts at the old byte length, so only the bytes written during this run are
        // checked.
        String added = new String(all, (int) before, all.length - (int) before, StandardCharsets.UTF_8);
        // Pins the step order: table, view, trigger, procedure, then basic_data.
        assertTrue(added.contains("-->  合成table脚本 ...\n-->  合成view脚本 ...\n-->  合成trigger脚本 ...\n"
                + "-->  合成procedure脚本 ...\n-->  合成basic_data脚本 ...\n"));

        // a step that throws (no scripts folder to write init_db.sql into) adds one
        assertEquals(1, new MergeTest().mergeTest(new File(root, "absent").getPath(), 0));
    }

    @Test
    public void initScriptCreatesTheDatabases() throws IOException {
        // The first two database names come from dbname, e.g. usmsc gives usmsc and usmschis; the
        // second call, with shop, gives shop and shophis.
        assertEquals(0, merge("usmsc", 1).initDB());
        String init = read(Merge.join(root.getPath(), "init_db.sql"));
        assertTrue(init.startsWith("create database usmsc character set =utf8;\n"
                + "create database usmschis character set =utf8;\n"
                + "create database activiti character set =utf8;\n"));
        // This script ends in a bare "exit", whereas the tables script ends in "\nexit\n".
        assertTrue(init.endsWith("exit"));

        assertEquals(0, merge("shop", 1).initDB());
        assertTrue(read(Merge.join(root.getPath(), "init_db.sql")).startsWith("create database shop character set =utf8;\n"
                + "create database shophis character set =utf8;\n"));
    }

    @Test
    public void tablesInstallModeWrapsStatementsBySort() throws IOException {
        assertEquals(0, merge("usmsc", 1).mergeTables());
        String out = read("tables", "table_shell_merge_mysql.sql");
        assertTrue(out.contains("-- create table t_role-- \n"));
        // @i holds an information_schema count; @str_final picks the CREATE only when @i is 0,
        // otherwise the no-op 'set @iiiii=0'. Flattening turns "(\n  role_id" into "( role_id",
        // and 'guest' becomes \'guest\' inside the quoted string.
        assertTrue(out.contains("where table_schema='usmsc' and table_name='t_role';\n"
                + "set @str='CREATE TABLE t_role ( role_id int(11) NOT NULL, role_name varchar(20) DEFAULT \\'guest\\',"
                + " price decimal(10,2) );';\nset @str_now='set @iiiii=0';\n"
                + "select if (@i=0,@str,@str_now) into @str_final from dual;\n"));
        assertTrue(out.contains("-- primary_key add --\n"));
        assertTrue(out.contains("-- unique add --\n"));
        assertTrue(out.contains("index_name = 'uk_role_name';\nset @str='create unique index uk_role_name"));
        assertTrue(out.contains("index_name = 'idx_user_role';\nset @str=' alter table t_user add index"));
        assertTrue(out.contains("index_name = 'uk_user_id';\nset @str=' alter table t_user add constraint"));
        assertTrue(out.contains("index_name = 'uk_user_role';\nset @str=' alter table t_user add unique key"));

        // The section markers must follow the last index statement and appear in the order
        // declare, foreign, other.
        int declare = out.indexOf("-- ----------------declare----------------\n");
        int foreign = out.indexOf("-- ----------------foreign----------------\n");
        int other = out.indexOf("-- ----------------other----------------\n");
        assertTrue(declare > out.indexOf("idx_user_role") && declare < foreign && foreign < other);
        assertTrue(out.substring(declare, foreign).contains("create procedure p_seq()\nbegin\n  declare v int;\n"));
        // The procedure appears only in the declare section, never earlier in the script.
        assertFalse(out.substring(0, declare).contains("p_seq"));
        assertTrue(out.substring(foreign, other).contains("constraint_name='fk_user_role' and constraint_type='FOREIGN KEY'"));
        assertFalse(out.substring(0, foreign).contains("fk_user_role"));
        assertTrue(out.substring(other).contains("INSERT INTO t_role VALUES (1, 'admin');\n"));
        assertTrue(out.endsWith("\nexit\n"));
    }

    @Test
    public void tablesUpdateModeWritesABlockPerColumn() throws IOException {
        // In update mode the table text is lower-cased. Each column gets its own check, and flags
        // @i1..@i3 choose between create (@i3=0), add and modify (@i1=0, @i2=1, @i3=1).
        assertEquals(0, merge("usmsc", 0).mergeTables());
        String out = read("tables", "table_shell_merge_mysql.sql");
        assertTrue(out.contains("column_name='role_id' and column_type='int(11)';\n"));
        assertTrue(out.contains("select 'create table t_role ( role_id int(11) not null, role_name varchar(20) default \\'guest\\',"
                + " price decimal(10,2) );' into @str_final from dual where @i3=0;\n"));
        assertTrue(out.contains("select 'alter table usmsc.t_role modify  price decimal(10,2) ' into @str_final"
                + " from dual where @i1=0 and @i2=1 and @i3=1;\n"));
        // the first column is added without "after", the next ones after the previous column
        assertTrue(out.contains("select 'alter table usmsc.t_role add  role_id int(11) not null' into @str_final"));
        // price follows role_name, the column before it in the CREATE.
        assertTrue(out.contains("add  price decimal(10,2)  after role_name' into @str_final"));
        assertTrue(out.contains("column_name='price' and column_type='decimal(10,2)';\n"));

        // the primary key is dropped only when there is one, then added
        assertTrue(out.contains("constraint_type='primary key';\nset @str='set @iiiii=0';\n"
                + "select ' alter table t_role drop primary key;' into @str from dual where @i!=0;\n"
                + "prepare v_sql from @str;\nexecute v_sql;\n"
                + "set @str='alter table t_role add primary key (role_id);';\n"));
        assertTrue(out.contains("index_name = 'uk_role_name';\nset @str='create unique index"));
        // A key declared inline in CREATE TABLE is dropped through @str_final with a
        // schema-qualified table name, unlike t_role's key, which is added by an alter.
        assertTrue(out.contains("table_name='t_user' and constraint_type='primary key';\nset @str_final='set @iiiii=0';\n"
                + "select 'alter table usmsc.t_user drop primary key;' into @str_final from dual where @i!=0;\n"));
        int foreign = out.indexOf("-- ----------------foreign----------------\n");
        int other = out.indexOf("-- ----------------other----------------\n");
        assertTrue(out.substring(foreign, other).contains("constraint_name='fk_user_role'"));
        assertTrue(out.substring(other).contains("INSERT INTO t_role VALUES (1, 'admin');\n"));
    }

    /**
     * Every source file in the folder must appear as a banner with its name, followed by its
     * create statement. The shell script itself is skipped because it is written into the same
     * folder it lists.
     */
    private void assertCopied(int ret, String folder, String shell) throws IOException {
        assertEquals(0, ret);
        String out = read(folder, shell);
        for (String name : new File(root, folder).list()) {
            if (!name.equals(shell)) {
                assertTrue(out.contains("\n-- ----------------------------" + name
                        + "-----------------------------------\ncreate "));
            }
        }
        // A leading space followed by "mydb." shows the schema prefix was rewritten, not just
        // dropped.
        assertTrue(out.contains(" mydb."));
        assertFalse(out.contains("usmsc"));
    }

    @Test
    public void viewsAreMergedIntoTheDatabase() throws IOException {
        assertCopied(merge("mydb", 1).mergeViews(), "views", "views_shell_merge_mysql.sql");
        assertTrue(read("views", "views_shell_merge_mysql.sql").contains("create view mydb.v_role as select * from mydb.t_role;\n"));
    }

    @Test
    public void triggersAreMergedIntoTheDatabase() throws IOException {
        assertCopied(merge("mydb", 1).mergeTriggers(), "triggers", "triggers_shell_merge_mysql.sql");
    }

    @Test
    public void proceduresAreMergedIntoTheDatabase() throws IOException {
        assertCopied(merge("mydb", 1).mergeProcedures(), "procedure", "procedures_functions_shell_merge_mysql.sql");
    }

    @Test
    public void basicDataFollowsTheControlFile() throws IOException {
        // 0 selects db_basic_data.
        assertEquals(0, merge("usmsc", 1).mergeBasicData(0));
        String out = read("db_basic_data", "basic_data_shell_merge_mysql.sql");
        assertTrue(out.indexOf("t_user.sql") < out.indexOf("t_role.sql"));
        assertTrue(out.contains("-----------------------------------\nINSERT INTO usmsc.t_role VALUES (1, 'admin');\n"));

        // With update flag 0, INSERT INTO becomes " replace into  " with two spaces before the
        // table, so rows already present are overwritten.
        assertEquals(0, merge("usmsc", 0).mergeBasicData(1));
        out = read("db_basic_data_en", "basic_data_shell_merge_mysql.sql");
        assertTrue(out.contains(" replace into  usmsc.t_role VALUES (1, 'administrator');\n"));

        // Without a control file the step returns 3 and the log ends with the missing-control-file
        // message.
        new File(root, "db_basic_data/basic.ctl").delete();
        assertEquals(3, merge("usmsc", 1).mergeBasicData(0));
        assertTrue(read(log).endsWith("基础数据控制文件不存在(.ctl) ..."));
    }

    @Test
    public void aMissingFolderIsLoggedAndTheOtherStepsRun() throws IOException {
        // The files go first because File.delete returns false on a non-empty directory.
        new File(root, "views/v_role.sql").delete();
        new File(root, "views/v_user.sql").delete();
        new File(root, "views").delete();
        // The log line names the missing folder and then its full path.
        assertEquals(1, merge("usmsc", 1).mergeViews());
        assertTrue(read(log).endsWith("存放脚本的views文件夹不存在!!!\n" + Merge.join(root.getPath(), "views")));

        // Only the views step fails, so the total is 1 and the later steps still write their
        // scripts.
        assertEquals(1, new MergeTest().mergeTest(root.getPath(), 0));
        assertTrue(new File(root, "triggers/triggers_shell_merge_mysql.sql").exists());
        assertTrue(new File(root, "db_basic_data/basic_data_shell_merge_mysql.sql").exists());
    }
}
