// Stand-in for Matisse's GlideEngine: the picker here loads no thumbnails.
package com.zhihu.matisse.engine.impl

/**
 * Implements none of ImageEngine's methods.
 */
class GlideEngine
