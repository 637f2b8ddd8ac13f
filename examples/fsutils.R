# FSUtils from R through rJava, against the cluster stand-in (see README).
# Run from the project's root with CP set to the project's class path.
library(rJava)
.jinit(classpath = strsplit(Sys.getenv("CP"), ":")[[1]])

fs <- .jnew("telbevia/johan/mr/tools/FSUtils", "hdfs://localhost:8020")
user <- Sys.getenv("USER", "root")

.jcall(fs, "Z", "mkdirs", "/fsutils", user)
.jcall(fs, "Ljava/lang/Void;", "copyFromLocal", FALSE, TRUE, "examples/wordcount/input.txt", "/fsutils/input.txt", user)

ls <- .jcall(fs, "Lorg/rosuda/REngine/REXPList;", "ls", "/fsutils", user)
cat(.jcall(ls, "S", "toDebugString"), "\n")
dus <- .jcall(fs, "Lorg/rosuda/REngine/REXPList;", "dus", "/fsutils", user)
cat(.jcall(dus, "S", "toDebugString"), "\n")

.jcall(fs, "Ljava/lang/Void;", "tail", "/fsutils/input.txt", 1L, user)
cat("exists:", .jcall(fs, "Z", "exists", "/fsutils/input.txt", user), "\n")
