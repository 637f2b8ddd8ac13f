# Map over the columns of a Hive table: one argument per column named in -c.
map <- function(name, age, score, context) list(name, age * score)
