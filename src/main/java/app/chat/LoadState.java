package app.chat;

/**
 * A load has either finished, failed, or is still running.
 */
public enum LoadState {
    SUCCESS,ERROR,LOADING;
}
