package errors

/** The backup being restored was made by another account than the signed-in one. */
class BackupUserMismatchException : Exception("The backup belongs to another account")
