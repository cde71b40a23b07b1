// Stand-in for Matisse's ImageEngine (the stand-in picker shows no thumbnails of its own).
package com.zhihu.matisse.engine;

public interface ImageEngine {
}
