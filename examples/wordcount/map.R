# Word count map: v holds a batch of lines; every word is emitted with a count of 1.
map <- function(k, v, context) {
  words <- unlist(strsplit(v, "[[:space:]]+"))
  words <- words[words != ""]
  list(words, rep(1L, length(words)))
}
