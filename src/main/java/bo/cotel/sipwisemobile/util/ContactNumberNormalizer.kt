/*
 * Reduces a phone number to a short local form by stripping spaces, dashes and parentheses and
 * then trying a fixed sequence of patterns, returning the first match. Recognised forms are
 * +591-prefixed mobiles, bare 8-digit mobiles starting with 6 or 7, 7-digit landlines starting
 * with 2, and landlines carrying an extra leading 2 or 02. Anything else comes back trimmed but
 * otherwise untouched.
 */
package bo.cotel.sipwisemobile.util

object ContactNumberNormalizer {

    fun normalize(original: String): String {

        val value = original.trim()

        if (value.isEmpty()) {
            return ""
        }

        // Only these four characters are removed, so numbers using dots or other separators fail
        // every pattern and fall through to the final return.
        val compact = value
            .replace(" ", "")
            .replace("-", "")
            .replace("(", "")
            .replace(")", "")

        // +591...
        if (compact.length == 12 && compact.startsWith("+591")) {

            // Example: "+591 7123-4567" compacts to "+59171234567" (12 chars), and substring(4)
            // yields "71234567".
            val mobile = compact.substring(4)

            if (
                mobile.length == 8 &&
                (mobile.startsWith("6") || mobile.startsWith("7")) &&
                mobile.all { it.isDigit() }
            ) {
                return mobile
            }
        }

        // 6xxxxxxx / 7xxxxxxx
        if (
            compact.length == 8 &&
            (compact.startsWith("6") || compact.startsWith("7")) &&
            compact.all { it.isDigit() }
        ) {
            return compact
        }

        // Fijo: 2xxxxxx
        if (
            compact.length == 7 &&
            compact.startsWith("2") &&
            compact.all { it.isDigit() }
        ) {
            return compact
        }

        // 22xxxxxx -> 2xxxxxx
        if (
            compact.length == 8 &&
            compact.startsWith("22") &&
            compact.all { it.isDigit() }
        ) {
            // Example: "22123456" drops its first character, giving "2123456".
            return compact.substring(1)
        }

        // 022xxxxxx -> 2xxxxxx
        if (
            compact.length == 9 &&
            compact.startsWith("022") &&
            compact.all { it.isDigit() }
        ) {
            // Example: "022123456" drops two characters, giving "2123456".
            return compact.substring(2)
        }

        // Returns the trimmed original rather than compact, so separators survive when nothing
        // matched.
        return value
    }
}
