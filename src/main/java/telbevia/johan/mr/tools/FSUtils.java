/*
 * Runs Hadoop filesystem operations (listing, disk usage, copies, delete, rename, exists, mkdirs,
 * cat, tail, permission changes and an fsck report) as a named user. Each public method makes a
 * remote UserGroupInformation for the user and runs one inner action under doAs. Each action
 * builds a fresh Configuration through getConf(user), which maps the hdfs and file schemes,
 * applies the constructor's defaultFS and sets hadoop.job.ugi. Listing and usage actions return an
 * REXPList of index-aligned vectors, while cat, tail and info write to standard output. Actions
 * that obtain a FileSystem release it in a finally block through closeFileSystem.
 */
package telbevia.johan.mr.tools;

import java.io.IOException;
import java.security.PrivilegedExceptionAction;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.ChecksumFileSystem;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.FileUtil;
import org.apache.hadoop.fs.FsShell;
import org.apache.hadoop.fs.LocalFileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hdfs.DistributedFileSystem;
import org.apache.hadoop.hdfs.tools.DFSck;
import org.apache.hadoop.io.IOUtils;
import org.apache.hadoop.security.UserGroupInformation;
import org.rosuda.REngine.REXPDouble;
import org.rosuda.REngine.REXPList;
import org.rosuda.REngine.REXPString;
import org.rosuda.REngine.RList;

/**
 * HadoopFS utilities.
 */
public class FSUtils {

    /**
     * Prints src through FsShell -cat instead of opening the file directly, so the shell's own
     * path and scheme handling applies; the caller gets null and learns of failure only through
     * the IOException.
     */
    public class CatCommandPrivilegedExceptionAction extends CommandPrivilegedExceptionAction<Void> {

        private String src;

        public CatCommandPrivilegedExceptionAction(String src, String user) {
            super(user);
            this.src = src;
        }

        @Override
        public Void run() throws Exception {
            Configuration conf = getConf();
            FsShell fsShell = new FsShell(conf);
            // FsShell prints the file to standard output, and a failed cat throws.
            if (fsShell.run(new String[] { "-cat",  src }) != 0) {
                throw new IOException(String.format("cat failed: %s", src));
            }
            return null;
        }
    }

    /**
     * Changes the group of src through FsShell -chgrp; option is passed as the group argument.
     */
    public class ChangeGroupCommandPrivilegedExceptionAction extends CommandPrivilegedExceptionAction<Void> {

        private String src;
        private String option;
        private boolean recursive;

        public ChangeGroupCommandPrivilegedExceptionAction(String src, String option, boolean recursive, String user) {
            super(user);
            this.src = src;
            this.option = option;
            this.recursive = recursive;
        }

        @Override
        public Void run() throws Exception {
            Configuration conf = getConf();
            FsShell fsShell = new FsShell(conf);
            if (recursive) {
                // The -R flag must come before option and src because FsShell reads flags ahead of
                // its positional arguments.
                fsShell.run(new String[] { "-chgrp", "-R", option, src });
            }
            else {
                fsShell.run(new String[] { "-chgrp", option, src });
            }
            return null;
        }
    }

    /**
     * Changes permissions of src through FsShell -chmod; option is the mode string, such as 755 or
     * u+x.
     */
    public class ChangeModCommandPrivilegedExceptionAction extends CommandPrivilegedExceptionAction<Void> {

        private String src;
        private String option;
        private boolean recursive;

        public ChangeModCommandPrivilegedExceptionAction(String src, String option, boolean recursive, String user) {
            super(user);
            this.src = src;
            this.option = option;
            this.recursive = recursive;
        }

        @Override
        public Void run() throws Exception {
            Configuration conf = getConf();
            FsShell fsShell = new FsShell(conf);
            if (recursive) {
                fsShell.run(new String[] { "-chmod", "-R", option, src });
            }
            else {
                fsShell.run(new String[] { "-chmod", option, src });
            }
            return null;
        }
    }

    /**
     * Changes ownership of src through FsShell -chown; option is the owner argument, which the
     * shell accepts as OWNER or OWNER:GROUP.
     */
    public class ChangeOwnerCommandPrivilegedExceptionAction extends CommandPrivilegedExceptionAction<Void> {

        private String src;
        private String option;
        private boolean recursive;

        public ChangeOwnerCommandPrivilegedExceptionAction(String src, String option, boolean recursive, String user) {
            super(user);
            this.src = src;
            this.option = option;
            this.recursive = recursive;
        }

        @Override
        public Void run() throws Exception {
            Configuration conf = getConf();
            FsShell fsShell = new FsShell(conf);
            if (recursive) {
                fsShell.run(new String[] { "-chown", "-R", option, src });
            }
            else {
                fsShell.run(new String[] { "-chown", option, src });
            }
            return null;
        }
    }

    /**
     * Uploads local src to dst; delSrc removes the local source after the copy, and overwrite
     * decides whether an existing dst is replaced.
     */
    public class CopyFromLocalCommandPrivilegedExceptionAction extends CommandPrivilegedExceptionAction<Void> {

        private Path srcPath;
        private Path dstPath;
        private boolean delSrc;
        private boolean overwrite;

        public CopyFromLocalCommandPrivilegedExceptionAction(boolean delSrc, boolean overwrite, String src, String dst,
                String user) {
            super(user);
            srcPath = new Path(src);
            dstPath = new Path(dst);
            this.delSrc = delSrc;
            this.overwrite = overwrite;
        }

        @Override
        public Void run() throws Exception {
            Configuration conf = getConf();
            FileSystem fs = null;
            try {
                // FileSystem.get returns the configured default filesystem rather than one chosen
                // from dst's scheme, so dst must be a path on that filesystem.
                fs = FileSystem.get(conf);
                fs.copyFromLocalFile(delSrc, overwrite, srcPath, dstPath);
            }
            finally {
                closeFileSystem(fs);
            }
            return null;
        }
    }

    /**
     * Downloads src from the default filesystem to local dst, removing the source afterwards when
     * delSrc is set.
     */
    public class CopyToLocalCommandPrivilegedExceptionAction extends CommandPrivilegedExceptionAction<Void> {

        private Path srcPath;
        private Path dstPath;
        private boolean delSrc;

        public CopyToLocalCommandPrivilegedExceptionAction(boolean delSrc, String src, String dst, String user) {
            super(user);
            srcPath = new Path(src);
            dstPath = new Path(dst);
            this.delSrc = delSrc;
        }

        @Override
        public Void run() throws Exception {
            Configuration conf = getConf();
            FileSystem fs = null;
            try {
                fs = FileSystem.get(conf);
                // When the source is kept and the default filesystem is a checksum filesystem such
                // as LocalFileSystem, the ChecksumFileSystem overload with copyCrc false copies
                // the data without its .crc sidecar files; in every other case the generic copy
                // honours delSrc.
                if (fs instanceof ChecksumFileSystem && !delSrc) {
                    ((ChecksumFileSystem) fs).copyToLocalFile(srcPath, dstPath, false);
                }
                else {
                    fs.copyToLocalFile(delSrc, srcPath, dstPath);
                }
            }
            finally {
                closeFileSystem(fs);
            }
            return null;
        }
    }

    /**
     * Deletes path recursively and returns FileSystem.delete's answer, which is false when nothing
     * was removed, for example when the path does not exist.
     */
    public class DeleteCommandPrivilegedExceptionAction extends CommandPrivilegedExceptionAction<Boolean> {

        private Path path;

        public DeleteCommandPrivilegedExceptionAction(String file, String user) {
            super(user);
            this.path = new Path(file);
        }

        @Override
        public Boolean run() throws Exception {
            Configuration conf = getConf();
            FileSystem fs = null;
            try {
                // getFileSystem picks the filesystem from the path's scheme and falls back to the
                // default only for scheme-less paths, unlike the copy actions above.
                fs = path.getFileSystem(conf);
                return fs.delete(path, true);
            }
            finally {
                closeFileSystem(fs);
            }
        }
    }

    /**
     * Reports one size per child of each glob match, returned as a "length" vector of bytes and a
     * "file" vector of paths that line up by index.
     */
    public class DiskUsageCommandPrivilegedExceptionAction extends CommandPrivilegedExceptionAction<REXPList> {

        private Path path;

        public DiskUsageCommandPrivilegedExceptionAction(String src, String user) {
            super(user);
            path = new Path(src);
        }

        @Override
        public REXPList run() throws Exception {
            Configuration conf = getConf();
            FileSystem fs = null;
            FileStatus[] fileStatuses = null;
            long[] lens = null;
            try {
                fs = path.getFileSystem(conf);

                // When globStatus finds nothing for a literal path, stat2Paths falls back to the
                // path itself, so listStatus still sees it rather than the path being dropped
                // silently.
                Path[] paths = FileUtil.stat2Paths(fs.globStatus(this.path), this.path);

                // Listing an array of paths concatenates the children of each; a plain file lists
                // as itself.
                fileStatuses = fs.listStatus(paths);
                if (fileStatuses == null) {
                    // A null listing becomes an empty array, so the result holds two zero-length
                    // vectors.
                    fileStatuses = new FileStatus[0];
                }

                lens = new long[fileStatuses.length];
                for (int i = 0; i < fileStatuses.length; i++) {
                    // Directories are totalled through their content summary and files use their
                    // own length; a directory holding files of 100 and 50 bytes reports 150, and a
                    // 10-byte file reports 10.
                    lens[i] = (fileStatuses[i].isDirectory()) ?
                        fs.getContentSummary(fileStatuses[i].getPath()).getLength() : fileStatuses[i].getLen();
                }
            }
            finally {
                // Sizes are gathered inside the try because the filesystem is closed here;
                // building the R vectors below needs only the cached statuses.
                closeFileSystem(fs);
            }

            RList rList = new RList();
            double[] lengths = new double[fileStatuses.length];
            String[] files = new String[fileStatuses.length];
            for (int j = 0; j < fileStatuses.length; j++) {
                FileStatus fileStatus = fileStatuses[j];
                // REXPDouble holds doubles, so each long byte count is widened; values stay exact
                // up to 2^53 bytes.
                lengths[j] = lens[j];
                files[j] = fileStatus.getPath().toUri().getPath();
            }
            rList.put("length", new REXPDouble(lengths));
            rList.put("file", new REXPString(files));

            return new REXPList(rList);
        }
    }

    /**
     * Gives one total per glob match itself rather than per child; a matched file's content
     * summary is simply its own length.
     */
    public class DiskUsageSummaryCommandPrivilegedExceptionAction extends CommandPrivilegedExceptionAction<REXPList> {

        private Path path;

        public DiskUsageSummaryCommandPrivilegedExceptionAction(String src, String user) {
            super(user);
            path = new Path(src);
        }

        @Override
        public REXPList run() throws Exception {
            Configuration conf = getConf();
            FileSystem fs = null;
            FileStatus[] fileStatuses = null;
            long[] lens = null;
            try {
                fs = path.getFileSystem(conf);
                fileStatuses = fs.globStatus(path);
                // A missing non-glob path yields null here and so an empty result, whereas du
                // passes such a path on to listStatus.
                if (fileStatuses == null) {
                    fileStatuses = new FileStatus[0];
                }

                lens = new long[fileStatuses.length];
                for (int i = 0; i < fileStatuses.length; i++) {
                    lens[i] = fs.getContentSummary(fileStatuses[i].getPath()).getLength();
                }
            }
            finally {
                closeFileSystem(fs);
            }

            RList rList = new RList();
            double[] lengths = new double[fileStatuses.length];
            String[] files = new String[fileStatuses.length];
            for (int j = 0; j < fileStatuses.length; j++) {
                FileStatus fileStatus = fileStatuses[j];
                lengths[j] = lens[j];
                files[j] = fileStatus.getPath().toUri().getPath();
            }
            rList.put("length", new REXPDouble(lengths));
            rList.put("file", new REXPString(files));

            return new REXPList(rList);
        }
    }

    /**
     * Returns whether path exists on the filesystem chosen by its scheme.
     */
    public class ExistsCommandPrivilegedExceptionAction extends CommandPrivilegedExceptionAction<Boolean> {

        private Path path;

        public ExistsCommandPrivilegedExceptionAction(String file, String user) {
            super(user);
            this.path = new Path(file);
        }

        @Override
        public Boolean run() throws Exception {
            Configuration conf = getConf();
            FileSystem fs = null;
            try {
                fs = path.getFileSystem(conf);
                return fs.exists(path);
            }
            finally {
                closeFileSystem(fs);
            }
        }
    }

    /**
     * Runs the HDFS fsck tool on src with no extra options; its report is printed rather than
     * returned.
     */
    public class InfoCommandPrivilegedExceptionAction extends CommandPrivilegedExceptionAction<Void> {

        private String src;

        public InfoCommandPrivilegedExceptionAction(String src, String user) {
            super(user);
            this.src = src;
        }

        @Override
        public Void run() throws Exception {
            Configuration conf = getConf();
            // DFSck works against HDFS, so src is checked on the cluster named by the
            // configuration's default filesystem.
            DFSck dfsCk = new DFSck(conf);
            dfsCk.run(new String[] { src });
            return null;
        }
    }

    /**
     * Lists one level: matched files appear themselves and matched directories are replaced by
     * their immediate children, returned as six index-aligned vectors.
     */
    public class ListFilesCommandPrivilegedExceptionAction extends CommandPrivilegedExceptionAction<REXPList> {

        private Path path;

        public ListFilesCommandPrivilegedExceptionAction(String src, String user) {
            super(user);
            path = new Path(src);
        }

        @Override
        public REXPList run() throws Exception {
            Configuration conf = getConf();
            List<FileStatus> fileList = getFileList(conf, path);
            RList rList = new RList();
            // All six arrays are sized once from the list, so row j in every vector describes the
            // same FileStatus.
            String[] permissions = new String[fileList.size()];
            String[] owners = new String[fileList.size()];
            String[] groups = new String[fileList.size()];
            double[] lengths = new double[fileList.size()];
            String[] modificationTimes = new String[fileList.size()];
            String[] files = new String[fileList.size()];
            for (int j = 0; j < fileList.size(); j++) {
                FileStatus fileStatus = fileList.get(j);
                // FsPermission renders as the symbolic form, for example rwxr-xr-x.
                permissions[j] = fileStatus.getPermission().toString();
                owners[j] = fileStatus.getOwner();
                groups[j] = fileStatus.getGroup();
                lengths[j] = fileStatus.getLen();
                // The shared static formatter gives minute precision in the JVM default time zone.
                // SimpleDateFormat keeps internal state, so listings take turns with it.
                synchronized (dateFormat) {
                    modificationTimes[j] = dateFormat.format(new Date(fileStatus.getModificationTime()));
                }
                files[j] = fileStatus.getPath().toUri().getPath();
            }
            rList.put("permission", new REXPString(permissions));
            rList.put("owner", new REXPString(owners));
            rList.put("group", new REXPString(groups));
            rList.put("length", new REXPDouble(lengths));
            rList.put("modify.time", new REXPString(modificationTimes));
            rList.put("file", new REXPString(files));

            return new REXPList(rList);
        }

        /**
         * Expands the glob and flattens directories by one level; a glob with no match gives an
         * empty list, and a directory whose listing is null is skipped.
         */
        private List<FileStatus> getFileList(Configuration conf, Path path) throws IOException {
            List<FileStatus> list = new ArrayList<FileStatus>();
            FileSystem fs = null;
            try {
                fs = path.getFileSystem(conf);
                FileStatus[] fileStatuses = fs.globStatus(path);
                if (fileStatuses == null) {
                    return list;
                }

                for (FileStatus fileStatus : fileStatuses) {
                    FileStatus[] files = null;

                    // For a glob matching /data, which holds a.txt and sub/, the rows are
                    // /data/a.txt and /data/sub, not /data itself; the contents of sub are not
                    // listed, and an empty matched directory adds no rows.
                    if (!fileStatus.isDirectory()) {
                        list.add(fileStatus);
                    }
                    else {
                        Path dirPath = fileStatus.getPath();
                        files = fs.listStatus(dirPath);
                        if (files == null) {
                            continue;
                        }
                        for (FileStatus file : files) {
                            list.add(file);
                        }
                    }
                }
            }
            finally {
                closeFileSystem(fs);
            }
            return list;
        }
    }

    /**
     * Creates path along with any missing parents and returns mkdirs' result.
     */
    public class MakeDirsCommandPrivilegedExceptionAction extends CommandPrivilegedExceptionAction<Boolean> {

        private Path path;

        public MakeDirsCommandPrivilegedExceptionAction(String file, String user) {
            super(user);
            this.path = new Path(file);
        }

        @Override
        public Boolean run() throws Exception {
            Configuration conf = getConf();
            FileSystem fs = null;
            try {
                fs = path.getFileSystem(conf);
                return fs.mkdirs(path);
            }
            finally {
                closeFileSystem(fs);
            }
        }
    }

    /**
     * The filesystem comes from srcPath, so dst must lie on the same filesystem; the boolean is
     * rename's own answer, such as false when the source is missing.
     */
    public class RenameCommandPrivilegedExceptionAction extends CommandPrivilegedExceptionAction<Boolean> {

        private Path srcPath;
        private Path dstPath;

        public RenameCommandPrivilegedExceptionAction(String src, String dst, String user) {
            super(user);
            srcPath = new Path(src);
            dstPath = new Path(dst);
        }

        @Override
        public Boolean run() throws Exception {
            Configuration conf = getConf();
            FileSystem fs = null;
            try {
                fs = srcPath.getFileSystem(conf);
                return fs.rename(srcPath, dstPath);
            }
            finally {
                closeFileSystem(fs);
            }
        }
    }

    /**
     * Prints the last kB kilobytes of a single file to standard output; a directory is rejected
     * with an IOException.
     */
    public class TailCommandPrivilegedExceptionAction extends CommandPrivilegedExceptionAction<Void> {

        private Path path;
        private int kB;

        public TailCommandPrivilegedExceptionAction(String src, int kB, String user) {
            super(user);
            path = new Path(src);
            this.kB = kB;
        }

        @Override
        public Void run() throws Exception {
            FileSystem fs = null;
            FSDataInputStream in = null;
            try {
                fs = path.getFileSystem(getConf());
                FileStatus fileStatus = fs.getFileStatus(path);
                if (fileStatus.isDirectory()) {
                    throw new IOException("src must be a file.");
                }
                long fileSize = fileStatus.getLen();
                int length = kB * 1024;
                // With kB 1 and a 5000-byte file, length is 1024 and offset is 3976; a file of 800
                // bytes starts at offset 0 and is printed whole.
                long offset = (fileSize <= length) ? 0 : fileSize - length;
                in = fs.open(path);
                in.seek(offset);
                // copyBytes reads until end of file with length as its buffer size and leaves
                // System.out open because close is false.
                IOUtils.copyBytes(in, System.out, length, false);
            }
            finally {
                // The stream is closed before the filesystem it came from.
                IOUtils.closeStream(in);
                closeFileSystem(fs);
            }
            return null;
        }
    }

    /**
     * One formatter is shared by every FSUtils instance, so each use must synchronize on it.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    /**
     * Default filesystem URI applied to every Configuration; when null, the defaults from Hadoop's
     * configuration resources stay in effect.
     */
    private String defaultFS;

    /**
     * Base of all actions: keeps the user name and builds a new Configuration on each getConf call
     * through the enclosing instance, so every action sees that instance's defaultFS.
     */
    public abstract class CommandPrivilegedExceptionAction<T> implements PrivilegedExceptionAction<T> {

        private String user;

        public CommandPrivilegedExceptionAction(String user) {
            this.user = user;
        }

        public String getDefaultFS() {
            return FSUtils.this.getDefaultFS();
        }

        public String getUser() {
            return user;
        }

        public Configuration getConf() {
            return FSUtils.this.getConf(user);
        }
    }

    public FSUtils(String defaultFS) {
        this.defaultFS = defaultFS;
    }

    public String getDefaultFS() {
        return defaultFS;
    }

    /**
     * Each call loads a new Configuration, maps the hdfs and file schemes to fixed implementation
     * classes, applies defaultFS when set and records the user as hadoop.job.ugi; a null user
     * leaves that key unset.
     */
    public Configuration getConf(String user) {
        Configuration conf = new Configuration();
        conf.set("fs.hdfs.impl", DistributedFileSystem.class.getName());
        conf.set("fs.file.impl", LocalFileSystem.class.getName());
        if (defaultFS != null) {
            FileSystem.setDefaultUri(conf, defaultFS);
        }
        if (user != null) {
            conf.set("hadoop.job.ugi", user);
        }
        return conf;
    }

    /**
     * Probes the default filesystem with no user set; any exception while obtaining it is reported
     * as false.
     */
    public boolean checkFileSystem() throws IOException {
        Configuration conf = getConf(null);
        try {
            FileSystem.get(conf);
            return true;
        }
        catch (Exception e) {
            return false;
        }
    }

    /**
     * Every public operation follows this pattern: createRemoteUser makes an identity with no
     * credentials, and doAs runs the action as that user, wrapping checked exceptions other than
     * IOException and InterruptedException in UndeclaredThrowableException.
     */
    public REXPList ls(String src, String user) throws IOException, InterruptedException {
        UserGroupInformation ugi = UserGroupInformation.createRemoteUser(user);
        return ugi.doAs(new ListFilesCommandPrivilegedExceptionAction(src, user));
    }

    /**
     * Sizes per child of each match; dus below gives one total per match.
     */
    public REXPList du(String src, String user) throws IOException, InterruptedException {
        UserGroupInformation ugi = UserGroupInformation.createRemoteUser(user);
        return ugi.doAs(new DiskUsageCommandPrivilegedExceptionAction(src, user));
    }

    public REXPList dus(String src, String user) throws IOException, InterruptedException {
        UserGroupInformation ugi = UserGroupInformation.createRemoteUser(user);
        return ugi.doAs(new DiskUsageSummaryCommandPrivilegedExceptionAction(src, user));
    }

    public Void copyFromLocal(boolean delSrc, boolean overwrite, String src, String dst, String user) throws IOException,
            InterruptedException {
        UserGroupInformation ugi = UserGroupInformation.createRemoteUser(user);
        return ugi.doAs(new CopyFromLocalCommandPrivilegedExceptionAction(delSrc, overwrite, src, dst, user));
    }

    public Void copyToLocal(boolean delSrc, String src, String dst, String user) throws IOException,
            InterruptedException {
        UserGroupInformation ugi = UserGroupInformation.createRemoteUser(user);
        return ugi.doAs(new CopyToLocalCommandPrivilegedExceptionAction(delSrc, src, dst, user));
    }

    /**
     * The Boolean from doAs is unboxed here; the delete action always returns a boxed primitive,
     * so it is never null.
     */
    public boolean delete(String file, String user) throws IOException, InterruptedException {
        UserGroupInformation ugi = UserGroupInformation.createRemoteUser(user);
        return ugi.doAs(new DeleteCommandPrivilegedExceptionAction(file, user));
    }

    public boolean rename(String src, String dst, String user) throws IOException, InterruptedException {
        UserGroupInformation ugi = UserGroupInformation.createRemoteUser(user);
        return ugi.doAs(new RenameCommandPrivilegedExceptionAction(src, dst, user));
    }

    public boolean exists(String file, String user) throws IOException, InterruptedException {
        UserGroupInformation ugi = UserGroupInformation.createRemoteUser(user);
        return ugi.doAs(new ExistsCommandPrivilegedExceptionAction(file, user));
    }

    public boolean mkdirs(String file, String user) throws IOException, InterruptedException {
        UserGroupInformation ugi = UserGroupInformation.createRemoteUser(user);
        return ugi.doAs(new MakeDirsCommandPrivilegedExceptionAction(file, user));
    }

    public Void cat(String src, String user) throws IOException, InterruptedException {
        UserGroupInformation ugi = UserGroupInformation.createRemoteUser(user);
        return ugi.doAs(new CatCommandPrivilegedExceptionAction(src, user));
    }

    /**
     * kB counts kilobytes and is converted to bytes as kB times 1024 inside the action.
     */
    public Void tail(String src, int kB, String user) throws IOException, InterruptedException {
        UserGroupInformation ugi = UserGroupInformation.createRemoteUser(user);
        return ugi.doAs(new TailCommandPrivilegedExceptionAction(src, kB, user));
    }

    public Void chmod(String src, String option, boolean recursive, String user) throws IOException,
            InterruptedException {
        UserGroupInformation ugi = UserGroupInformation.createRemoteUser(user);
        return ugi.doAs(new ChangeModCommandPrivilegedExceptionAction(src, option, recursive, user));
    }

    public Void chown(String src, String option, boolean recursive, String user) throws IOException,
            InterruptedException {
        UserGroupInformation ugi = UserGroupInformation.createRemoteUser(user);
        return ugi.doAs(new ChangeOwnerCommandPrivilegedExceptionAction(src, option, recursive, user));
    }

    public Void chgrp(String src, String option, boolean recursive, String user) throws IOException,
            InterruptedException {
        UserGroupInformation ugi = UserGroupInformation.createRemoteUser(user);
        return ugi.doAs(new ChangeGroupCommandPrivilegedExceptionAction(src, option, recursive, user));
    }

    /**
     * Prints an fsck report for src as user.
     */
    public Void info(String src, String user) throws IOException, InterruptedException {
        UserGroupInformation ugi = UserGroupInformation.createRemoteUser(user);
        return ugi.doAs(new InfoCommandPrivilegedExceptionAction(src, user));
    }

    /**
     * Ignores a null filesystem and swallows close errors, so the finally blocks that call it do
     * not replace a method's result or its original exception.
     */
    private void closeFileSystem(FileSystem fs) {
        try {
            if (fs != null) {
                fs.close();
            }
        }
        catch (IOException e) {}
    }
}
