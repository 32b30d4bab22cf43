package app.encoding

import com.google.common.io.BaseEncoding
import java.nio.charset.Charset

/**
 * The text form of binary data exchanged with the web app: lower-case hex. charset is the text
 * encoding of strings carried as bytes.
 */
object BinaryEncoder {
    val codec: BaseEncoding = BaseEncoding.base16().lowerCase()
    val charset: Charset = Charsets.UTF_8
}
