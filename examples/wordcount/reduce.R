# Word count reduce: k is one word, v all of its counts.
reduce <- function(k, v, context) list(k, sum(v))
