package app.barcode

import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter

/** An NV21 preview frame of [width] x [height] showing a QR code of [text] on white. */
fun qrFrame(text: String, width: Int, height: Int): ByteArray {
    val side = minOf(width, height) * 3 / 4
    val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side)
    val frame = ByteArray(width * height * 3 / 2) { if (it < width * height) 255.toByte() else 128.toByte() }
    val left = (width - side) / 2
    val top = (height - side) / 2
    for (y in 0 until side) for (x in 0 until side)
        if (matrix[x, y]) frame[(top + y) * width + left + x] = 0
    return frame
}

/** The value of the private field path [names] from [root] (fields of superclasses included). */
fun peek(root: Any, vararg names: String): Any? = names.fold<String, Any?>(root) { obj, name ->
    var type: Class<*>? = obj!!.javaClass
    while (type!!.declaredFields.none { it.name == name }) type = type.superclass
    type.getDeclaredField(name).apply { isAccessible = true }.get(obj)
}
