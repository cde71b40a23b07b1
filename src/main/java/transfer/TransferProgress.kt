package transfer

/** The progress percent of the transfer of message mid, sent to or received from to. */
class TransferProgress(val progress: Int, val to: String?, val mid: String)
