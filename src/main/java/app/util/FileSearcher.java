/*
 * Walks a directory tree and collects entries by kind, by a regular expression on the name, and by
 * last-modified day relative to a cutoff. collectFiles recurses into subdirectories and hands each
 * entry to acceptFile, which adds passing entries to a TreeSet held by the instance. That set is
 * never cleared, so repeated calls on one instance accumulate results. Each returned array holds
 * everything found so far, sorted by pathname.
 */
package app.util;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TreeSet;

class FileSearcher {
                        /**
                         * File's natural ordering sorts by pathname, and the set drops duplicates.
                         */
                        private TreeSet results = new TreeSet();
                        /**
                         * filetype 2 accepts only regular files, 3 only directories, and any other
                         * value both. matchName must match the whole name, because String.matches
                         * anchors the expression; null skips the name test.
                         */
                        private void acceptFile(int filetype, String matchName, TreeSet collect, File cmpFile, int diffDays) {
                                                if (filetype == 2) {
                                                                        if (cmpFile.isFile() == false) {
                                                                                                return;
                                                                        }
                                                } else if (filetype == 3) {
                                                                        if (cmpFile.isDirectory() == false) {
                                                                                                return;
                                                                        }
                                                }
                                                if (matchName != null) {
                                                                        if (cmpFile.getName().matches(matchName) == false) {
                                                                                                return;
                                                                        }
                                                }
                                                // A diffDays of 0 skips the date test. Otherwise
                                                // both dates are printed as yyyyMMdd in the default
                                                // zone, so comparing the strings compares calendar
                                                // days. Positive diffDays keeps entries modified on
                                                // or after the day that many days ago; negative
                                                // keeps those on or before it. For example, diffDays
                                                // 3 keeps a file changed two days ago and drops one
                                                // changed five days ago.
                                                if (diffDays != 0) {
                                                                        Date lastModifiedDate = new Date(cmpFile.lastModified());
                                                                        String lastModified = new SimpleDateFormat("yyyyMMdd", Locale.JAPAN).format(lastModifiedDate);
                                                                        // The 1000L factor widens the product to long before
                                                                        // it grows large.
                                                                        long sub = Math.abs(diffDays) * 1000L * 60 * 60 * 24;
                                                                        Date baseDate = new Date(System.currentTimeMillis() - sub);
                                                                        String basedate = new SimpleDateFormat("yyyyMMdd", Locale.JAPAN).format(baseDate);
                                                                        int cmpResult = lastModified.compareTo(basedate);
                                                                        if (diffDays > 0) {
                                                                                                if (cmpResult < 0) {
                                                                                                                        return;
                                                                                                }
                                                                        } else {
                                                                                                if (cmpResult > 0) {
                                                                                                                        return;
                                                                                                }
                                                                        }
                                                }
                                                collect.add(cmpFile);
                        }
                        /**
                         * Turns a simple wildcard into a regex: "." is escaped and "*" becomes
                         * ".*", so "*.txt" gives ".*\.txt". Other regex characters pass through
                         * unchanged. The search covers regular files only, runs recursively and
                         * has no date filter.
                         */
                        public File[] findFiles(String path, String suffix) {
                                                if (suffix != null) {
                                                                        suffix = suffix.replace(".", "\\.");
                                                                        suffix = suffix.replace("*", ".*");
                                                }
                                                return collectFiles(path, suffix, 2, true, 0);
                        }
                        /**
                         * Throws IllegalArgumentException, with the absolute path in its message,
                         * when path is not a directory.
                         */
                        public File[] collectFiles(String path, String matchName, int filetype, boolean recursive, int diffDays) {
                                                File dir = new File(path);
                                                if (dir.isDirectory() == false) {
                                                                        throw new IllegalArgumentException("\u5f15\u6570\u3067\u6307\u5b9a\u3055\u308c\u305f\u30d1\u30b9[" + dir.getAbsolutePath() + "]\u306f\u30c7\u30a3\u30ec\u30af\u30c8\u30ea\u3067\u306f\u3042\u308a\u307e\u305b\u3093\u3002");
                                                }
                                                // listFiles() returns null when the directory cannot
                                                // be read; such a directory contributes no entries.
                                                File[] files = dir.listFiles();
                                                for (File file : files != null ? files : new File[0]) {
                                                                        acceptFile(filetype, matchName, this.results, file, diffDays);
                                                                        // A directory is tested by acceptFile before the
                                                                        // walk descends into it. The recursive call adds to
                                                                        // the same results set, and the array it returns is
                                                                        // ignored.
                                                                        if (recursive && file.isDirectory()) {
                                                                                                collectFiles(file.getAbsolutePath(), matchName, filetype, recursive, diffDays);
                                                                        }
                                                }
                                                return (File[]) this.results.toArray(new File[this.results.size()]);
                        }
}
