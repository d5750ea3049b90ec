package com.mibetro.vcms.merge;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Merge {

	private String sqlpath;
	private MWriter log;
	private String dbname;
	private List<File> list;
	private int iouFlag;

	/**
	 * Appends to the log file in UTF-8 and flushes after each message. If the file cannot be
	 * opened, writer stays null and every message is dropped.
	 */
	class MWriter {
		private BufferedWriter writer;

		public MWriter(String logFile) {
			try {
				writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(new File(logFile), true),
						"utf-8"));
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}

		public void append(String msg) {
			if (null != writer) {
				try {
					writer.append(msg);
					writer.flush();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		public void close() {
			if (null != writer) {
				try {
					writer.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * The log file is opened here and stays open until close is called.
	 */
	public Merge(String logFile, String sqlpath, String dbname, int iouFlag) {
		this.sqlpath = sqlpath;
		this.log = new MWriter(logFile);
		this.dbname = dbname;
		this.iouFlag = iouFlag;
	}

	/**
	 * Joins with the platform separator: join("a", "b", "c") is "a/b/c" on Unix.
	 */
	public static String join(String base, String... sublists) {
		StringBuffer sb = new StringBuffer();
		sb.append(base);
		for (int i = 0; i < sublists.length; i++) {
			sb.append(File.separator);
			sb.append(sublists[i]);
		}
		return sb.toString();
	}

	/**
	 * Recursively appends every .sql file except shellname to the list field, so callers must
	 * reset list first. File.listFiles gives no guaranteed order.
	 */
	public void getFiles(File f, String shellname) {
		if (f.isDirectory()) {
			File[] files = f.listFiles();
			for (File file : files) {
				getFiles(file, shellname);
			}
		} else if (f.getName().endsWith(".sql") && !f.getName().equals(shellname)) {
			list.add(f);
		}
	}

	/**
	 * Splits at the first dot only: "a.b.c" gives schema "a" and table "b.c". Without a dot the
	 * schema is dbname.
	 */
	public String[] splitTable(String dbname, String tablename) {
		String schema = dbname;
		String table = tablename;
		if (tablename.indexOf(".") != -1) {
			schema = tablename.substring(0, tablename.indexOf("."));
			table = tablename.substring(tablename.indexOf(".") + 1);
			return new String[] { schema, table };
		} else {
			return new String[] { schema, table };
		}
	}

	/**
	 * Within each match of ex only, every regex match of sc is replaced by dc; text outside the
	 * matches is copied unchanged.
	 */
	public String replaceByEx(String src, String ex, String sc, String dc) {
		Pattern pat = Pattern.compile(ex);
		Matcher matcher = pat.matcher(src);
		int i = 0;
		StringBuffer ret = new StringBuffer();
		while (matcher.find()) {
			String temp = src.substring(matcher.start(), matcher.end());
			ret = ret.append(src.substring(i, matcher.start())).append(temp.replaceAll(sc, dc));
			i = matcher.end();
		}
		ret = ret.append(src.substring(i));
		return ret.toString();
	}

	/**
	 * Returns the index of the ")" that closes a "(" already opened before startIndex, because the
	 * depth starts at 1. x only bounds the loop while startIndex walks the string. Returns
	 * str.length() if the parentheses never balance.
	 */
	public int lastIndex(int startIndex, String str) {
		int i = 1;
		for (int x = startIndex; x < str.length(); x++) {
			if (str.charAt(startIndex) == '(') {
				i = i + 1;
			}
			if (str.charAt(startIndex) == ')') {
				i = i - 1;
			}
			if (i == 0) {
				return startIndex;
			}
			startIndex = startIndex + 1;
		}
		return str.length();
	}

	/**
	 * With flag 1 it finds the next non-space, and with flag 2 the next space. It returns
	 * str.length() when none is found or for any other flag.
	 */
	public int findPos(int start, String str, int flag) {
		if (flag == 1) {
			for (int i = start; i < str.length(); i++) {
				if (str.charAt(i) != ' ') {
					return i;
				}
			}
		} else if (flag == 2) {
			for (int i = start; i < str.length(); i++) {
				if (str.charAt(i) == ' ') {
					return i;
				}
			}
		}
		return str.length();
	}

	public int initDB() throws IOException {
		BufferedWriter wt = new BufferedWriter(new FileWriter(new File(join(this.sqlpath, "init_db.sql"))));
		// replace also changes the name inside "usmschis": with dbname "shop" the databases are
		// shop, shophis and activiti.
		wt.write(("create database usmsc character set =utf8;\n" + "create database usmschis character set =utf8;\n"
				+ "create database activiti character set =utf8;\n"
				+ "set global log_bin_trust_function_creators = 1;\n" + "exit").replace("usmsc", this.dbname));
		wt.close();
		return 0;
	}

	public int mergeTables() throws IOException {
		log.append("-->  合成table脚本 ...\n");
		if (!new File(join(this.sqlpath, "tables")).exists()) {
			log.append("存放脚本的tables文件夹不存在!!!\n");
			log.append(join(this.sqlpath, "tables"));
			return 1;
		}
		String tablepath = join(this.sqlpath, "tables");
		String table_shell = join(tablepath, "table_shell_merge_mysql.sql");
		// Output is opened in append mode per file, so any previous shell must be deleted first or
		// a rerun would duplicate it. getFiles also skips it by name so it is not read back as
		// input.
		if (new File(table_shell).exists()) {
			new File(table_shell).delete();
		}
		list = new ArrayList<File>();
		getFiles(new File(tablepath), "table_shell_merge_mysql.sql");
		StringBuffer declareBuffer = new StringBuffer("-- ----------------declare----------------\n");
		StringBuffer foreignBuffer = new StringBuffer("-- ----------------foreign----------------\n");
		StringBuffer otherBuffer = new StringBuffer("-- ----------------other----------------\n");
		for (File f : list) {
			try {
				BufferedReader rd = new BufferedReader(new InputStreamReader(new FileInputStream(f), "utf-8"));
				BufferedWriter wt = new BufferedWriter(
						new OutputStreamWriter(new FileOutputStream(new File(table_shell), true), "utf-8"));
				int flag = 0;
				StringBuffer sb = new StringBuffer();
				String line;
				while ((line = rd.readLine()) != null) {
					if (line.toLowerCase().indexOf("declare") != -1) {
						flag = 1;
						break;
					}
				}
				rd.close();
				// A file containing "declare" anywhere is copied verbatim into declareBuffer. sb
				// stays empty, so only one empty piece is split out, and it is skipped.
				if (flag == 1) {
					rd = new BufferedReader(new InputStreamReader(new FileInputStream(f), "utf-8"));
					while ((line = rd.readLine()) != null) {
						declareBuffer.append(line + "\n");
					}
				}
				else {
					rd = new BufferedReader(new InputStreamReader(new FileInputStream(f), "utf-8"));
					wt.write("\n-- ----------------------------" + f.getName()
							+ "-----------------------------------\n\n");
					while ((line = rd.readLine()) != null) {
						sb.append(line + "\n");
					}
				}
				// Comments are removed before quotes are escaped; after escaping, the comment
				// '...' pattern would stop at the first \'. Quotes are escaped because each
				// statement is embedded in a set @str='...' literal.
				StringBuffer tmpBuffer = new StringBuffer(sb.toString().replaceAll("[/][*][\\S|\\s]*?[*][/]", "")
						.replaceAll("-- [^\\r\\n]*", "").replaceAll("[ |\\f|\\t|\\v]+", " ")
						.replaceAll("comment '[\\s|\\S]*?'", "").replace("'", "\\'").replace(" national ", " "));

				// Each piece loses its ";" in the split and gets one back when it is passed on.
				String[] strlist = tmpBuffer.toString().split(";");
				// With iouFlag 1, tables and primary keys use the install builders, otherwise the
				// update builders. Unique keys, indexes and foreign keys use the install builders
				// either way.
				if (iouFlag == 1) {
					for (String str : strlist) {
						// Branch order matters: a create table that mentions unique or index in
						// its body is still handled as a table.
						if ((str.toLowerCase().indexOf("create table") != -1)
								|| (str.toLowerCase().indexOf("create global") != -1)
								|| str.toLowerCase().indexOf("temporary table") != -1) {
							StringBuffer tmp = mergeInstallTable(this.dbname, str + ";");
							wt.write(tmp.toString());
						}
						else if (str.toLowerCase().indexOf("alter table") != -1
								&& str.toLowerCase().indexOf("primary key") != -1) {
							StringBuffer tmp = mergeInstallPrimaryKey(this.dbname, str + ";");
							wt.write(tmp.toString());
						} else if ((str.toLowerCase().indexOf("create ") != -1
								&& str.toLowerCase().indexOf(" unique ") != -1
								&& str.toLowerCase().indexOf("on") != -1)
								|| (str.toLowerCase().indexOf("alter ") != -1
										&& str.toLowerCase().indexOf(" add ") != -1
										&& str.toLowerCase().indexOf(" unique ") != -1)) {
							StringBuffer tmp = mergeInstallUnique(this.dbname, str + ";");
							wt.write(tmp.toString());
						} else if ((str.toLowerCase().indexOf("create ") != -1
								&& str.toLowerCase().indexOf(" index ") != -1 && str.toLowerCase().indexOf("on") != -1)
								|| (str.toLowerCase().indexOf("alter ") != -1
										&& str.toLowerCase().indexOf(" add ") != -1
										&& str.toLowerCase().indexOf(" index ") != -1)) {
							StringBuffer tmp = mergeInstallIndex(this.dbname, str + ";");
							wt.write(tmp.toString());
						} else if (str.toLowerCase().indexOf("alter table") != -1
								&& str.toLowerCase().indexOf("foreign key") != -1) {
							StringBuffer tmp = mergeInstallForeignKey(this.dbname, str + ";");
							foreignBuffer.append(tmp.toString());
						} else {
							// Unclassified statements go out as plain SQL, so the quote escaping
							// is undone for them.
							if (!str.trim().isEmpty())
								otherBuffer.append(str.replace("\\'", "'") + ";\n");
						}
					}
				} else {
					for (String str : strlist) {
						if ((str.toLowerCase().indexOf("create table") != -1)
								|| (str.toLowerCase().indexOf("create global") != -1)
								|| str.toLowerCase().indexOf("temporary table") != -1) {
							StringBuffer tmp = mergeUpdateTable(this.dbname, str + ";");
							wt.write(tmp.toString());
						}
						else if (str.toLowerCase().indexOf("alter table") != -1
								&& str.toLowerCase().indexOf("primary key") != -1) {
							StringBuffer tmp = mergeUpdatePrimaryKey(this.dbname, str + ";");
							wt.write(tmp.toString());
						} else if ((str.toLowerCase().indexOf("create ") != -1
								&& str.toLowerCase().indexOf(" unique ") != -1
								&& str.toLowerCase().indexOf("on") != -1)
								|| (str.toLowerCase().indexOf("alter ") != -1
										&& str.toLowerCase().indexOf(" add ") != -1
										&& str.toLowerCase().indexOf(" unique ") != -1)) {
							StringBuffer tmp = mergeInstallUnique(this.dbname, str + ";");
							wt.write(tmp.toString());
						} else if ((str.toLowerCase().indexOf("create ") != -1
								&& str.toLowerCase().indexOf(" index ") != -1 && str.toLowerCase().indexOf("on") != -1)
								|| (str.toLowerCase().indexOf("alter ") != -1
										&& str.toLowerCase().indexOf(" add ") != -1
										&& str.toLowerCase().indexOf(" index ") != -1)) {
							StringBuffer tmp = mergeInstallIndex(this.dbname, str + ";");
							wt.write(tmp.toString());
						} else if (str.toLowerCase().indexOf("alter table") != -1
								&& str.toLowerCase().indexOf("foreign key") != -1) {
							StringBuffer tmp = mergeInstallForeignKey(this.dbname, str + ";");
							foreignBuffer.append(tmp.toString());
						} else {
							if (!str.trim().isEmpty())
								otherBuffer.append(str.replace("\\'", "'") + ";\n");
						}
					}
				}
				wt.close();
				rd.close();
			} catch (Exception e) {
				log.append("文件合成出错!!!!!!!!!!!!!\n");
				log.append(e.getMessage());
				// An error stops the merge at this file, leaving the shell file holding only the
				// files before it.
				return 2;
			}
		}
		try {
			BufferedWriter wt = new BufferedWriter(
					new OutputStreamWriter(new FileOutputStream(new File(table_shell), true), "utf-8"));
			// Tables, keys and indexes from every file are written first, then declare files, then
			// all foreign keys, then the rest. So every table in the set is created before any
			// foreign key is added.
			wt.write(declareBuffer.toString());
			wt.write(foreignBuffer.toString());
			wt.write(otherBuffer.toString());
			wt.write("\nexit\n");
			wt.close();
		} catch (Exception e) {
			log.append("合成文件出错 ...\n");
			log.append(e.getMessage());
			return 2;
		}
		return 0;
	}

	public StringBuffer mergeInstallTable(String dbname, String str) {
		String regEx = "[\\s|\\S]*create\\s+table\\s+(\\S+)\\s*\\([\\s|\\S]*";
		StringBuffer sb = new StringBuffer();
		// Matching is done on lower case, so the table name is lowercased, but @str keeps the
		// statement's original case. With no match the result is empty and the statement is
		// dropped.
		if (str.toLowerCase().matches(regEx)) {
			Pattern pat = Pattern.compile(regEx);
			Matcher mat = pat.matcher(str.toLowerCase());
			if (mat.find()) {
				String tablename = mat.group(1).replace("`", "");
				String[] schema_table = this.splitTable(dbname, tablename);
				// DELIMITER $$$$ lets the inner statements end in ";" while the block ends at
				// commit$$$$. The statement runs only if a count of the existing object is 0;
				// otherwise a no-op assignment is prepared. This makes the script rerunnable.
				sb.append("-- create table " + schema_table[1] + "-- \n" + "DELIMITER $$$$\nSTART TRANSACTION;\n"
						+ "select count(1) into @i from information_schema.tables where table_schema='"
						+ schema_table[0] + "' and table_name='" + schema_table[1] + "';\n" + "set @str='" + str + "';\n"
						+ "set @str_now='set @iiiii=0';\n"
						+ "select if (@i=0,@str,@str_now) into @str_final from dual;\n"
						+ "prepare v_sql from @str_final;\n" + "execute v_sql;\n" + "deallocate prepare v_sql;\n"
						+ "commit$$$$\n" + "DELIMITER ;\n");
			}
		}
		return sb;
	}

	/**
	 * The existence check counts any primary key on the table. The embedded statement is
	 * lowercased and put on one line.
	 */
	public StringBuffer mergeInstallPrimaryKey(String dbname, String str) {
		String regEx = "[\\s|\\S]*alter\\s+table\\s+(\\S+)\\s+[\\s|\\S]+";
		StringBuffer sb = new StringBuffer();
		if (str.toLowerCase().matches(regEx)) {
			Pattern pat = Pattern.compile(regEx);
			Matcher mat = pat.matcher(str.toLowerCase());
			if (mat.find()) {
				String tablename = mat.group(1).replace("`", "");
				String[] schema_table = this.splitTable(dbname, tablename);
				sb.append(
						"-- primary_key add --\n" + "DELIMITER $$$$\nSTART TRANSACTION;\n"
								+ "select count(1) into @i from information_schema.table_constraints where constraint_schema='"
								+ schema_table[0] + "'  and table_name='" + schema_table[1]
								+ "' and constraint_type='primary key';\n" + "set @str='"
								+ str.toLowerCase().replaceAll("\n", " ").replaceAll("\r", " ").replaceAll("\r\n", " ")
								+ "';\n" + "set @str_now='set @iiiii=0';\n"
								+ "select if (@i=0,@str,@str_now) into @str_final from dual;\n"
								+ "prepare v_sql from @str_final;\n" + "execute v_sql;\n" + "deallocate prepare v_sql;\n"
								+ "commit$$$$\n" + "DELIMITER ;\n");
			}
		}
		return sb;
	}

	/**
	 * If the table already has a primary key, it is dropped and the new one is always added. The
	 * drop uses the name as written, including any schema prefix.
	 */
	public StringBuffer mergeUpdatePrimaryKey(String dbname, String str) {
		String regEx = "[\\s|\\S]*alter\\s+table\\s+(\\S+)\\s+[\\s|\\S]+";
		StringBuffer sb = new StringBuffer();
		if (str.toLowerCase().matches(regEx)) {
			Pattern pat = Pattern.compile(regEx);
			Matcher mat = pat.matcher(str.toLowerCase());
			String tmp = str.toLowerCase().trim().replaceAll("\n", " ").replaceAll("\r", " ").replaceAll("\r\n", " ");
			if (mat.find()) {
				String tablename = mat.group(1).replace("`", "");
				String[] schema_table = this.splitTable(dbname, tablename);
				sb.append(
						"-- primary_key add --\n" + "DELIMITER $$$$\nSTART TRANSACTION;\n"
								+ "select count(1) into @i from information_schema.table_constraints where constraint_schema='"
								+ schema_table[0] + "'  and table_name='" + schema_table[1]
								+ "' and constraint_type='primary key';\n" + "set @str='set @iiiii=0';\n"
								+ "select ' alter table " + tablename
								+ " drop primary key;' into @str from dual where @i!=0;\n"
								+ "prepare v_sql from @str;\n" + "execute v_sql;\n" + "set @str='" + tmp + "';\n "
								+ "prepare v_sql from @str;\n" + "execute v_sql;\n" + "deallocate prepare v_sql;\n"
								+ "commit$$$$\n" + "DELIMITER ;\n");
			}
		}
		return sb;
	}

	/**
	 * An index with the same name in information_schema.statistics makes the block a no-op; the
	 * columns are not compared.
	 */
	public StringBuffer mergeInstallUnique(String dbname, String str) {
		StringBuffer sb = new StringBuffer();
		if (str.toLowerCase().indexOf("alter table") != -1) {
			String regEx = "[\\s|\\S]*alter\\s+table\\s+(\\S+)\\s+add\\s+(?:constraint\\s+(\\S+)\\s+)?unique\\s+(?:index\\s+|key\\s+)?(\\S*)\\s*\\([\\s|\\S]*";
			if (str.toLowerCase().matches(regEx)) {
				Pattern pat = Pattern.compile(regEx);
				Matcher mat = pat.matcher(str.toLowerCase());
				if (mat.find()) {
					String tablename = mat.group(1).replace("`", "");
					String[] schema_table = this.splitTable(dbname, tablename);
					// Example: "alter table t add constraint uk_a unique (a)" leaves group 3
					// empty, so the constraint name uk_a is the index name checked.
					String indexname = (mat.group(3).isEmpty() && mat.group(2) != null ? mat.group(2) : mat.group(3)).replace("`", "");
					sb.append("-- unique add --\n" + "DELIMITER $$$$\nSTART TRANSACTION;\n"
							+ "select count(1) into @i from information_schema.statistics where table_schema='"
							+ schema_table[0] + "' and table_name='" + schema_table[1] + "' and index_name = '"
							+ indexname + "';\n" + "set @str='"
							+ str.replaceAll("\n", " ").replaceAll("\r", " ").replaceAll("\r\n", " ") + "';\n"
							+ "set @str_create='set @iiiii=0';\n"
							+ "select if (@i=0,@str,@str_create) into @str_final from dual;\n"
							+ "prepare v_sql from @str_final;\n" + "execute v_sql;\n" + "deallocate prepare v_sql;\n"
							+ "commit$$$$\n" + "DELIMITER ;\n");
				}
			}
		}
		else {
			String regEx = "[\\s|\\S]*create\\s+unique\\s+[index]*\\s+(\\S+)\\s+on\\s+(\\S+)\\s*\\([\\S|\\s]*";
			if (str.toLowerCase().matches(regEx)) {
				Pattern pat = Pattern.compile(regEx);
				Matcher mat = pat.matcher(str.toLowerCase());
				if (mat.find()) {
					String tablename = mat.group(2).replace("`", "");
					String[] schema_table = this.splitTable(dbname, tablename);
					String indexname = mat.group(1).replace("`", "");
					sb.append("-- unique add --\n" + "DELIMITER $$$$\nSTART TRANSACTION;\n"
							+ "select count(1) into @i from information_schema.statistics where table_schema='"
							+ schema_table[0] + "' and table_name='" + schema_table[1] + "' and index_name = '"
							+ indexname + "';\n" + "set @str='"
							+ str.trim().replaceAll("\n", " ").replaceAll("\r", " ").replaceAll("\r\n", " ") + "';\n"
							+ "set @str_create='set @iiiii=0';\n"
							+ "select if (@i=0,@str,@str_create) into @str_final from dual;\n"
							+ "prepare v_sql from @str_final;\n" + "execute v_sql;\n" + "deallocate prepare v_sql;\n"
							+ "commit$$$$\n" + "DELIMITER ;\n");

				}
			}
		}
		return sb;
	}

	/**
	 * The alter branch only recognises "add index NAME (" and the create branch "create index NAME
	 * on TABLE (". Anything else gives an empty result.
	 */
	public StringBuffer mergeInstallIndex(String dbname, String str) {
		StringBuffer sb = new StringBuffer();
		if (str.toLowerCase().indexOf("alter table ") != -1) {
			String regEx = "[\\s|\\S]*alter\\s+table\\s+(\\S+)\\s+add\\s+index\\s+(\\S*)\\s*\\([\\s|\\S]*";
			if (str.toLowerCase().matches(regEx)) {
				Pattern pat = Pattern.compile(regEx);
				Matcher mat = pat.matcher(str.toLowerCase());
				if (mat.find()) {
					String tablename = mat.group(1).replace("`", "");
					String[] schema_table = this.splitTable(dbname, tablename);
					String indexname = mat.group(2).replace("`", "");
					sb.append("-- table_index add --\n" + "DELIMITER $$$$\nSTART TRANSACTION;\n"
							+ "select count(1) into @i from information_schema.statistics where table_schema='"
							+ schema_table[0] + "' and table_name='" + schema_table[1] + "' and index_name = '"
							+ indexname + "';\n" + "set @str='"
							+ str.replaceAll("\n", " ").replaceAll("\r", " ").replaceAll("\r\n", " ") + "';\n"
							+ "set @str_create='set @iiiii=0';\n"
							+ "select if (@i=0,@str,@str_create) into @str_final from dual;\n"
							+ "prepare v_sql from @str_final;\n" + "execute v_sql;\n" + "deallocate prepare v_sql;\n"
							+ "commit$$$$\n" + "DELIMITER ;\n");
				}
			}
		}
		else {
			String regEx = "[\\s|\\S]*create\\s+index\\s+(\\S+)\\s+on\\s+(\\S+)\\s*\\([\\S|\\s]*";
			if (str.toLowerCase().matches(regEx)) {
				Pattern pat = Pattern.compile(regEx);
				Matcher mat = pat.matcher(str.toLowerCase());
				if (mat.find()) {
					String tablename = mat.group(2).replace("`", "");
					String[] schema_table = this.splitTable(dbname, tablename);
					String indexname = mat.group(1).replace("`", "");
					sb.append("-- table_index add --\n" + "DELIMITER $$$$\nSTART TRANSACTION;\n"
							+ "select count(1) into @i from information_schema.statistics where table_schema='"
							+ schema_table[0] + "' and table_name='" + schema_table[1] + "' and index_name = '"
							+ indexname + "';\n" + "set @str='"
							+ str.replaceAll("\n", " ").replaceAll("\r", " ").replaceAll("\r\n", " ") + "';\n"
							+ "set @str_create='set @iiiii=0';\n"
							+ "select if (@i=0,@str,@str_create) into @str_final from dual;\n"
							+ "prepare v_sql from @str_final;\n" + "execute v_sql;\n" + "deallocate prepare v_sql;\n"
							+ "commit$$$$\n" + "DELIMITER ;\n");
				}
			}
		}
		return sb;
	}

	/**
	 * Only named constraints are handled. Existence is checked by constraint name across the whole
	 * schema, not per table.
	 */
	public StringBuffer mergeInstallForeignKey(String dbname, String str) {
		StringBuffer sb = new StringBuffer();
		String regEx = "[\\s|\\S]*alter\\s+table\\s+(\\S+)\\s+add\\s+constraint\\s+(\\S+)\\s+foreign\\s+key[\\S|\\s]+";
		if (str.toLowerCase().matches(regEx)) {
			Pattern pat = Pattern.compile(regEx);
			Matcher mat = pat.matcher(str.toLowerCase());
			if (mat.find()) {
				String tablename = mat.group(1).replace("`", "");
				String constraint = mat.group(2).replace("`", "");
				String[] schema_table = this.splitTable(dbname, tablename);
				sb.append("-- FOREIGN_KEY add --\n" + "DELIMITER $$$$\nSTART TRANSACTION;\n"
						+ "select count(1) into @i  from information_schema.table_constraints where constraint_schema='"
						+ schema_table[0] + "'  and  constraint_name='" + constraint
						+ "' and constraint_type='FOREIGN KEY';\n" + "set @str='"
						+ str.replaceAll("\n", " ").replaceAll("\r", " ").replaceAll("\r\n", " ") + "';\n"
						+ "set @str_now='set @iiiii=0';\n"
						+ "select if (@i=0,@str,@str_now) into @str_final from dual;\n"
						+ "prepare v_sql from @str_final;\n" + "execute v_sql;\n" + "deallocate prepare v_sql;\n"
						+ "commit$$$$\n" + "DELIMITER ;\n");
			}
		}
		return sb;
	}

	public StringBuffer mergeUpdateTable(String dbname, String str) {
		String regEx = "[\\s|\\S]*create\\s+table\\s+(\\S+)\\s*\\([\\s|\\S]*";
		StringBuffer sb = new StringBuffer();
		str = replaceByEx(str.toLowerCase(), "\\s+decimal\\s*\\(\\s*\\S+,\\s*\\S+\\)", ",", "@@");
		str = replaceByEx(str.toLowerCase(), "\\s+numeric\\s*\\(\\s*\\S+,\\s*\\S+\\)", ",", "@@");
		str = replaceByEx(str.toLowerCase(), "\\s+double\\s*\\(\\s*\\S+,\\s*\\S+\\)", ",", "@@");
		str = replaceByEx(str.toLowerCase(), "\\s+float\\s*\\(\\s*\\S+,\\s*\\S+\\)", ",", "@@");

		str = replaceByEx(str.toLowerCase(), "\\s+key\\s*\\([\\s|\\S]+?\\)", ",", "@@");
		str = replaceByEx(str.toLowerCase(), "\\s+references\\s+\\S+\\s*\\([\\s|\\S]+?\\)", ",", "@@");
		str = replaceByEx(str.toLowerCase(), "\\s+(?:key|index|unique)+\\s+\\S+\\s*\\([\\s|\\S]+?\\)", ",", "@@");

		if (str.toLowerCase().matches(regEx)) {
			Pattern pat = Pattern.compile(regEx);
			Matcher mat = pat.matcher(str.toLowerCase());
			if (mat.find()) {
				String tablename = mat.group(1).replace("`", "");
				String[] schema_table = this.splitTable(dbname, tablename);
				// The body runs from the first "(" to its matching ")"; lastIndex starts one past
				// the "(" with a depth of 1.
				int startIndex = str.indexOf("(");
				int endIndex = lastIndex(startIndex + 1, str);
				String s = str.substring(startIndex + 1, endIndex);
				String[] colList = s.split(",");
				int i = 0;
				String prevColName = null;
				for (String col : colList) {
					col = col.replaceAll("@@", ",");
					int f = 0;
					int st1 = findPos(0, col.replaceAll("`", ""), 1);
					int ed1 = findPos(st1 + 1, col.replaceAll("`", ""), 2);
					String colName = col.replaceAll("`", "").substring(st1, ed1).trim();
					int st2 = findPos(ed1 + 1, col.replaceAll("`", ""), 1);
					int ed2 = findPos(st2 + 1, col.replaceAll("`", ""), 2);
					String typeName = col.replaceAll("`", "").substring(st2, ed2).trim();
					String indexEx = "[\\s|\\S]*\\s+(?:index|unique|key)\\s+\\S+\\s*\\([\\s|\\S]+?\\)\\s*";
					f = col.replaceAll("`", "").toLowerCase().matches(indexEx) ? 2 : f;
					String pkEx = "[\\s|\\S]*\\s+primary\\s+key\\s*[\\s+\\S]*\\([\\s|\\S]+?\\)\\s*";
					f = col.replaceAll("`", "").toLowerCase().matches(pkEx) ? 1 : f;
					String fkEx = "[\\s|\\S]*\\s+foreign\\s+key\\s*[\\s|\\S]+";
					// Later checks override earlier ones, so a piece matching the foreign-key
					// pattern counts as 3 even if it also matched the index pattern.
					f = col.replaceAll("`", "").toLowerCase().matches(fkEx) ? 3 : f;

					String tmp = null;
					if (f == 1) {
						tmp = "DELIMITER $$$$\nSTART TRANSACTION;\n"
								+ "select count(1) into @i from information_schema.table_constraints where constraint_schema='"
								+ schema_table[0] + "'  and table_name='" + schema_table[1]
								+ "' and constraint_type='primary key';\n" + "set @str_final='set @iiiii=0';\n"
								+ "select 'alter table " + schema_table[0] + "." + schema_table[1]
								+ " drop primary key;' into @str_final from dual where @i!=0;\n" + "prepare v_sql from @str_final;\n"
								+ "execute v_sql;\n" + "set @str_final='alter table " + schema_table[0] + "."
								+ schema_table[1] + " add " + col + "';\n" + "prepare v_sql from @str_final;\n"
								+ "execute v_sql;\n" + "deallocate prepare v_sql;\n" + "commit$$$$\n"
								+ "DELIMITER ;\n";
					} else if (f == 2 || f == 3) {
						// index and foreign key definitions produce no statement here
					} else {
						// @i1 counts a column with the same name and exact type, @i2 one with the
						// same name, and @i3 the table itself. A missing table runs the whole
						// create statement, and a type mismatch becomes "modify". A missing column
						// becomes "add", and an identical one becomes "select 0".
						tmp = "DELIMITER $$$$\n" + "START TRANSACTION;\n"
								+ "select count(1) into @i1 from information_schema.columns where table_schema='"
								+ schema_table[0] + "' and table_name='" + schema_table[1] + "' and column_name='"
								+ colName + "' and column_type='" + typeName + "';\n"
								+ "select count(1) into @i2 from information_schema.columns where table_schema='"
								+ schema_table[0] + "' and table_name='" + schema_table[1] + "' and column_name='"
								+ colName + "';\n"
								+ "select count(1) into @i3 from information_schema.tables where table_schema='"
								+ schema_table[0] + "' and table_name='" + schema_table[1] + "' ;\n"
								+ "select '" + str.toLowerCase().replace("@@", ",")
								+ "' into @str_final from dual where @i3=0;\n"
								+ "select 'alter table " + schema_table[0] + "." + schema_table[1] + " modify " + col
								+ "' into @str_final from dual where @i1=0 and @i2=1 and @i3=1;\n";
						// Only the first piece is added without a position; later pieces are
						// placed "after" the piece before them.
						if (i == 0) {
							tmp = tmp + "select 'alter table " + schema_table[0] + "." + schema_table[1] + " add "
									+ col + "' into @str_final from dual where @i1=0 and @i2=0 and @i3=1;\n"
									+ "select 'select 0' into @str_final from dual where @i1=1 and @i3=1;\n"
									+ "prepare v_sql from @str_final;\n" + "execute v_sql;\n"
									+ "deallocate prepare v_sql;\n" + "commit$$$$\n" + "DELIMITER ;\n";
						} else {
							tmp = tmp + "select 'alter table " + schema_table[0] + "." + schema_table[1] + " add "
									+ col + " after " + prevColName + "' into @str_final from dual where @i1=0 and @i2=0 and @i3=1;\n"
									+ "select 'select 0' into @str_final from dual where @i1=1 and @i3=1;\n"
									+ "prepare v_sql from @str_final;\n" + "execute v_sql;\n"
									+ "deallocate prepare v_sql;\n" + "commit$$$$\n" + "DELIMITER ;\n";
						}
					}
					i++;
					// This is updated for every piece, including constraint pieces that emit
					// nothing.
					prevColName = colName;
					if (tmp != null)
						sb.append(tmp);
				}
			}
		}
		return sb;
	}

	public int mergeViews() {
		log.append("-->  合成view脚本 ...\n");
		if (!new File(join(this.sqlpath, "views")).exists()) {
			log.append("存放脚本的views文件夹不存在!!!\n");
			log.append(join(this.sqlpath, "views"));
			return 1;
		}
		String viewpath = join(this.sqlpath, "views");
		String view_shell = join(this.sqlpath, "views", "views_shell_merge_mysql.sql");

		if (new File(view_shell).exists()) {
			new File(view_shell).delete();
		}
		list = new ArrayList<File>();
		getFiles(new File(viewpath), "views_shell_merge_mysql.sql");
		// Files are concatenated with a name header, replacing "usmsc" with dbname on every line;
		// unlike the table shell, no exit is appended.
		for (Iterator<File> iterator = list.iterator(); iterator.hasNext();) {
			File f = iterator.next();
			try {
				BufferedWriter wt = new BufferedWriter(
						new OutputStreamWriter(new FileOutputStream(new File(view_shell), true), "utf-8"));
				BufferedReader rd = new BufferedReader(new InputStreamReader(new FileInputStream(f), "utf-8"));
				wt.write("\n-- ----------------------------" + f.getName() + "-----------------------------------\n");
				String line;
				while ((line = rd.readLine()) != null) {
					wt.write(line.replace("usmsc", this.dbname) + "\n");
				}
				wt.close();
				rd.close();
			} catch (Exception e) {
				log.append("文件合成出错!!!!!!!!!!!!!\n");
				log.append(e.getMessage());
				return 2;
			}
		}
		return 0;
	}

	public int mergeTriggers() {
		this.log.append("-->  合成trigger脚本 ...\n");
		if (!new File(join(this.sqlpath, "triggers")).exists()) {
			log.append("存放脚本的triggers文件夹不存在!!!\n");
			log.append(join(this.sqlpath, "triggers"));
			return 1;
		}
		String trgpath = join(this.sqlpath, "triggers");
		String trg_shell = join(this.sqlpath, "triggers", "triggers_shell_merge_mysql.sql");

		if (new File(trg_shell).exists()) {
			new File(trg_shell).delete();
		}
		list = new ArrayList<File>();
		getFiles(new File(trgpath), "triggers_shell_merge_mysql.sql");
		for (Iterator<File> iterator = list.iterator(); iterator.hasNext();) {
			File f = iterator.next();
			try {
				BufferedWriter wt = new BufferedWriter(
						new OutputStreamWriter(new FileOutputStream(new File(trg_shell), true), "utf-8"));
				BufferedReader rd = new BufferedReader(new InputStreamReader(new FileInputStream(f), "utf-8"));
				wt.write("\n-- ----------------------------" + f.getName() + "-----------------------------------\n");
				String line;
				while ((line = rd.readLine()) != null) {
					wt.write(line.replace("usmsc", this.dbname) + "\n");
				}
				wt.close();
				rd.close();
			} catch (Exception e) {
				log.append("文件合成出错!!!!!!!!!!!!!\n");
				log.append(e.getMessage());
				return 2;
			}
		}
		return 0;
	}

	public int mergeProcedures() {
		this.log.append("-->  合成procedure脚本 ...\n");
		if (!new File(join(this.sqlpath, "procedure")).exists()) {
			log.append("存放脚本的procedure文件夹不存在!!!\n");
			log.append(join(this.sqlpath, "procedure"));
			return 1;
		}
		String pcdpath = join(this.sqlpath, "procedure");
		String pcd_shell = join(this.sqlpath, "procedure", "procedures_functions_shell_merge_mysql.sql");

		if (new File(pcd_shell).exists()) {
			new File(pcd_shell).delete();
		}
		list = new ArrayList<File>();
		getFiles(new File(pcdpath), "procedures_functions_shell_merge_mysql.sql");
		for (Iterator<File> iterator = list.iterator(); iterator.hasNext();) {
			File f = iterator.next();
			try {
				BufferedWriter wt = new BufferedWriter(
						new OutputStreamWriter(new FileOutputStream(new File(pcd_shell), true), "utf-8"));
				BufferedReader rd = new BufferedReader(new InputStreamReader(new FileInputStream(f), "utf-8"));
				wt.write("\n-- ----------------------------" + f.getName() + "-----------------------------------\n");
				String line;
				while ((line = rd.readLine()) != null) {
					wt.write(line.replace("usmsc", this.dbname) + "\n");
				}
				wt.close();
				rd.close();
			} catch (Exception e) {
				log.append("文件合成出错!!!!!!!!!!!!!\n");
				log.append(e.getMessage());
				return 2;
			}
		}
		return 0;
	}

	/**
	 * selectIndex 0 reads db_basic_data; any other value reads db_basic_data_en. Returns 0 on
	 * success, 1 for a missing folder, 2 on an error and 3 when no .ctl file exists.
	 */
	public int mergeBasicData(int selectIndex) {
		String datapath = null;
		String data_shell = null;
		if (selectIndex == 0) {
			this.log.append("-->  合成basic_data脚本 ...\n");
			if (!new File(join(this.sqlpath, "db_basic_data")).exists()) {
				log.append("存放脚本的db_basic_data文件夹不存在!!!\n");
				log.append(join(this.sqlpath, "db_basic_data"));
				return 1;
			}
			datapath = join(this.sqlpath, "db_basic_data");
			data_shell = join(this.sqlpath, "db_basic_data", "basic_data_shell_merge_mysql.sql");
			if (new File(data_shell).exists()) {
				new File(data_shell).delete();
			}
		} else {
			this.log.append("-->  合成basic_data_en脚本 ...\n");
			if (!new File(join(this.sqlpath, "db_basic_data_en")).exists()) {
				log.append("存放脚本的db_basic_data_en文件夹不存在!!!\n");
				log.append(join(this.sqlpath, "db_basic_data_en"));
				return 1;
			}
			datapath = join(this.sqlpath, "db_basic_data_en");
			data_shell = join(this.sqlpath, "db_basic_data_en", "basic_data_shell_merge_mysql.sql");
			if (new File(data_shell).exists()) {
				new File(data_shell).delete();
			}
		}
		// Only the top level is searched for the control file, and the first .ctl in listing order
		// wins.
		File[] files = new File(datapath).listFiles();
		int flag = 0;
		String ctl = null;
		for (File file : files) {
			if (file.getName().endsWith(".ctl")) {
				flag = 1;
				ctl = file.getAbsolutePath();
				break;
			}
		}
		if (flag == 1) {
			try {
				BufferedReader ctlrd = new BufferedReader(new FileReader(new File(ctl)));
				String name;
				while ((name = ctlrd.readLine()) != null) {
					// Each control line names a file by the text after its last dot:
					// "schema.users" selects users.sql, and a line without a dot is used whole.
					// Output follows the control file's order, and names with no matching file add
					// nothing.
					name = name.substring(name.lastIndexOf(".") + 1) + ".sql";
					list = new ArrayList<File>();
					// The folder is rescanned for every control line, so a name present in several
					// subfolders is emitted once per copy.
					getFiles(new File(datapath), "basic_data_shell_merge_mysql.sql");
					for (Iterator<File> iterator = list.iterator(); iterator.hasNext();) {
						File f = iterator.next();
						if (f.getName().equals(name)) {
							BufferedWriter wt = new BufferedWriter(
									new OutputStreamWriter(new FileOutputStream(new File(data_shell), true), "utf-8"));
							BufferedReader rd = new BufferedReader(
									new InputStreamReader(new FileInputStream(f), "utf-8"));
							wt.write("\n-- ----------------------------" + f.getName()
									+ "-----------------------------------\n");
							String line;
							if (this.iouFlag == 1) {
								while ((line = rd.readLine()) != null) {
									wt.write(line.replace("usmsc", this.dbname) + "\n");
								}
							} else {
								// INSERT INTO becomes REPLACE INTO, in any letter case, so
								// rerunning overwrites rows with the same key instead of failing
								// on duplicates.
								while ((line = rd.readLine()) != null) {
									wt.write(line.replace("usmsc", this.dbname).replaceAll(
											"(?i)(INSERT)\\s+?(?i)(INTO)", " replace into ") + "\n");
								}
							}
							wt.close();
							rd.close();
						}
					}
				}
				ctlrd.close();
			} catch (Exception e) {
				log.append("文件合成出错!!!!!!!!!!!!!\n");
				log.append(e.getMessage());
				return 2;
			}
		} else {
			log.append("基础数据控制文件不存在(.ctl) ...");
			return 3;
		}
		return 0;
	}

}
