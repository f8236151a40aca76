/*
 * Encodes and reads small JSON texts with a hand-written cursor instead of building a parse tree.
 * Encoding covers the credentials object and single string literals. Decoding either unwraps one
 * string literal or scans a top-level object for one named field. While scanning, the whole
 * object's syntax is checked, and every other value is skipped through pularValor. Every parse
 * error surfaces as IllegalArgumentException. Each CursorJson holds one text and an index that
 * only moves forward, so every call makes its own cursor.
 */
package lorlanex.transmissao;

/**
 * Codificador e decodificador JSON restrito usado na transmissao ao LORLANEX.
 */
final class JsonLorlanex {

    /**
     * Nesting limit for pularValor: a skipped top-level value starts at depth 1, each enclosing
     * object or array adds 1, and reaching depth 33 throws.
     */
    private static final int PROFUNDIDADE_MAXIMA = 32;

    private JsonLorlanex() {
    }

    /**
     * Both values pass through codificarString, so a null becomes an unquoted null. Example:
     * ("u1", "a\"b") gives {"username":"u1","password":"a\"b"}.
     */
    static String objetoCredenciais(String usuario, String senha) {
        return "{"
            + "\"username\":" + codificarString(usuario)
            + ",\"password\":" + codificarString(senha)
            + "}";
    }

    /**
     * A null input yields the bare literal null rather than a quoted string. The extra 16 of
     * capacity leaves room for the two quotes and a few escapes.
     */
    static String codificarString(String valor) {
        if (valor == null) {
            return "null";
        }
        StringBuilder json =
            new StringBuilder(valor.length() + 16).append('"');
        for (int i = 0; i < valor.length(); i++) {
            char caractere = valor.charAt(i);
            switch (caractere) {
                case '"' -> json.append("\\\"");
                case '\\' -> json.append("\\\\");
                case '\b' -> json.append("\\b");
                case '\f' -> json.append("\\f");
                case '\n' -> json.append("\\n");
                case '\r' -> json.append("\\r");
                case '\t' -> json.append("\\t");
                default -> {
                    if (caractere < 0x20) {
                        json.append(
                            String.format("\\u%04x", (int) caractere)
                        );
                    } else {
                        json.append(caractere);
                    }
                }
            }
        }
        return json.append('"').toString();
    }

    static String decodificarString(String json) {
        if (json == null) {
            return "";
        }
        String valor = json.trim();
        // Text not wrapped in quotes is returned trimmed and undecoded. Quoted text must be
        // exactly one string literal, so "\"a\" \"b\"" fails at exigirFim.
        if (valor.length() < 2
                || valor.charAt(0) != '"'
                || valor.charAt(valor.length() - 1) != '"') {
            return valor;
        }
        CursorJson cursor = new CursorJson(valor);
        String texto = cursor.lerString();
        cursor.ignorarEspacos();
        cursor.exigirFim();
        return texto;
    }

    /**
     * Percorre o objeto de forma estrutural e extrai apenas o campo solicitado;
     * ignora strings que apenas contenham o texto do nome pesquisado.
     */
    static String campoString(String json, String campo) {
        // The result is "" for null arguments, an empty object, a missing field, a JSON null or a
        // non-string value. Callers therefore cannot tell these cases apart.
        if (json == null || campo == null) {
            return "";
        }
        CursorJson cursor = new CursorJson(json);
        cursor.ignorarEspacos();
        // The top level must be an object; an array or bare value throws here.
        cursor.exigir('{');
        cursor.ignorarEspacos();
        if (cursor.consumir('}')) {
            cursor.ignorarEspacos();
            cursor.exigirFim();
            return "";
        }

        String resultado = "";
        boolean encontrado = false;
        while (true) {
            cursor.ignorarEspacos();
            String nome = cursor.lerString();
            cursor.ignorarEspacos();
            cursor.exigir(':');
            cursor.ignorarEspacos();
            boolean valorString = cursor.proximoEh('"');
            String valor = valorString
                ? cursor.lerString()
                : "";
            // A value that is not a string is either the literal null, reported as "", or is
            // skipped whole by pularValor so that the scan can reach the next member.
            if (!valorString && cursor.consumirLiteral("null")) {
                valorString = true;
                valor = "";
            } else if (!valorString) {
                cursor.pularValor(1);
                valor = "";
            }
            // Names are compared ignoring case, so "Token" and "token" count as the same field. A
            // second match throws even if the first value was not a string.
            if (nome.equalsIgnoreCase(campo)) {
                if (encontrado) {
                    throw new IllegalArgumentException(
                        "Campo JSON duplicado: " + campo + "."
                    );
                }
                encontrado = true;
                resultado = valorString ? valor : "";
            }
            cursor.ignorarEspacos();
            // After each member, either a closing brace followed by end of input or a comma must
            // follow. A trailing comma fails, because lerString then demands a quote.
            if (cursor.consumir('}')) {
                cursor.ignorarEspacos();
                cursor.exigirFim();
                return resultado;
            }
            cursor.exigir(',');
        }
    }

    /**
     * Extrai apenas um campo booleano do primeiro nivel, preservando ausencia,
     * {@code null} ou tipo incompativel como "sem valor valido".
     */
    static Boolean campoBoolean(String json, String campo) {
        // Only the literals true and false produce a value. For example, {"ok":"true"} gives null
        // because the value is a string.
        if (json == null || campo == null) {
            return null;
        }
        CursorJson cursor = new CursorJson(json);
        cursor.ignorarEspacos();
        cursor.exigir('{');
        cursor.ignorarEspacos();
        if (cursor.consumir('}')) {
            cursor.ignorarEspacos();
            cursor.exigirFim();
            return null;
        }

        Boolean resultado = null;
        boolean encontrado = false;
        while (true) {
            cursor.ignorarEspacos();
            String nome = cursor.lerString();
            cursor.ignorarEspacos();
            cursor.exigir(':');
            cursor.ignorarEspacos();

            Boolean valor = null;
            boolean booleanoValido = false;
            // consumirLiteral rejects a literal followed by a letter or digit. For that reason
            // "trueX" falls through to pularValor and throws in the number reader.
            if (cursor.consumirLiteral("true")) {
                valor = Boolean.TRUE;
                booleanoValido = true;
            } else if (cursor.consumirLiteral("false")) {
                valor = Boolean.FALSE;
                booleanoValido = true;
            } else if (cursor.consumirLiteral("null")) {
                // JSON null is accepted without skipping and leaves valor null, so the result is
                // the same as for an absent field.
                booleanoValido = true;
            } else {
                cursor.pularValor(1);
            }

            if (nome.equalsIgnoreCase(campo)) {
                if (encontrado) {
                    throw new IllegalArgumentException(
                        "Campo JSON duplicado: " + campo + "."
                    );
                }
                encontrado = true;
                resultado = booleanoValido ? valor : null;
            }

            cursor.ignorarEspacos();
            if (cursor.consumir('}')) {
                cursor.ignorarEspacos();
                cursor.exigirFim();
                return resultado;
            }
            cursor.exigir(',');
        }
    }

    /**
     * Each reading method advances indice past what it consumed. After a throw, the index is left
     * mid-text, and the cursor is not reused.
     */
    private static final class CursorJson {
        private final String json;
        private int indice;

        private CursorJson(String json) {
            // A null text becomes "", so the first exigir fails with "JSON inválido." instead of a
            // NullPointerException.
            this.json = json == null ? "" : json;
        }

        /**
         * Must be called at an opening quote. It returns the decoded content and leaves the index
         * just after the closing quote. Raw control characters inside the string are rejected.
         */
        private String lerString() {
            exigir('"');
            StringBuilder texto = new StringBuilder();
            while (indice < json.length()) {
                char caractere = json.charAt(indice++);
                if (caractere == '"') {
                    return texto.toString();
                }
                if (caractere < 0x20) {
                    throw new IllegalArgumentException(
                        "String JSON contém caractere de controle."
                    );
                }
                if (caractere != '\\') {
                    texto.append(caractere);
                    continue;
                }
                if (indice >= json.length()) {
                    throw new IllegalArgumentException("String JSON inválida.");
                }
                char escape = json.charAt(indice++);
                switch (escape) {
                    case '"', '\\', '/' -> texto.append(escape);
                    case 'b' -> texto.append('\b');
                    case 'f' -> texto.append('\f');
                    case 'n' -> texto.append('\n');
                    case 'r' -> texto.append('\r');
                    case 't' -> texto.append('\t');
                    case 'u' -> texto.append(lerUnicode());
                    default -> throw new IllegalArgumentException(
                        "Escape JSON inválido."
                    );
                }
            }
            throw new IllegalArgumentException("String JSON não terminada.");
        }

        private char lerUnicode() {
            if (indice + 4 > json.length()) {
                throw new IllegalArgumentException(
                    "Escape Unicode JSON incompleto."
                );
            }
            String hexadecimal = json.substring(indice, indice + 4);
            indice += 4;
            try {
                return (char) Integer.parseInt(hexadecimal, 16);
            } catch (NumberFormatException ex) {
                throw new IllegalArgumentException(
                    "Escape Unicode JSON inválido.",
                    ex
                );
            }
        }

        /**
         * Chooses how to skip by the value's first character. The depth check runs first, so
         * overly deep nesting and a value missing at end of input both throw here.
         */
        private void pularValor(int profundidade) {
            if (profundidade > PROFUNDIDADE_MAXIMA
                    || indice >= json.length()) {
                throw new IllegalArgumentException(
                    "Valor JSON inválido ou excessivamente aninhado."
                );
            }
            char caractere = json.charAt(indice);
            if (caractere == '"') {
                lerString();
            } else if (caractere == '{') {
                pularComposto('{', '}', profundidade);
            } else if (caractere == '[') {
                pularComposto('[', ']', profundidade);
            } else if (consumirLiteral("true")
                    || consumirLiteral("false")
                    || consumirLiteral("null")) {
                return;
            } else {
                // Anything that is not a string, object, array or literal is treated as a number,
                // so stray text throws inside pularNumero.
                pularNumero();
            }
        }

        /**
         * Object members need a string key and a colon before each value, and nested values are
         * skipped one level deeper. Example: in {"a":[1]} the object is depth 1, the array depth 2
         * and the 1 depth 3.
         */
        private void pularComposto(
                char abertura,
                char fechamento,
                int profundidade
        ) {
            exigir(abertura);
            ignorarEspacos();
            if (consumir(fechamento)) {
                return;
            }
            while (true) {
                if (abertura == '{') {
                    lerString();
                    ignorarEspacos();
                    exigir(':');
                    ignorarEspacos();
                }
                pularValor(profundidade + 1);
                ignorarEspacos();
                if (consumir(fechamento)) {
                    return;
                }
                exigir(',');
                ignorarEspacos();
            }
        }

        /**
         * Accepts an optional minus, then a lone 0 or a run of digits, then an optional fraction
         * and an optional signed exponent. Example: "-0.5e+3" is consumed whole. In "01", only the
         * 0 is read, and the leftover 1 later fails the caller's comma or brace check.
         */
        private void pularNumero() {
            int inicio = indice;
            // A minus at end of input throws here; a minus followed by a non-digit throws in
            // exigirDigitos.
            if (consumir('-') && indice >= json.length()) {
                throw new IllegalArgumentException("Número JSON inválido.");
            }
            if (!consumir('0')) {
                exigirDigitos(false);
            }
            if (consumir('.')) {
                exigirDigitos(false);
            }
            if (consumir('e') || consumir('E')) {
                if (!consumir('+')) {
                    consumir('-');
                }
                exigirDigitos(false);
            }
            if (indice == inicio) {
                throw new IllegalArgumentException("Valor JSON inválido.");
            }
        }

        /**
         * Reads a run of ASCII digits; when permitirVazio is false, an empty run throws.
         */
        private void exigirDigitos(boolean permitirVazio) {
            int inicio = indice;
            while (indice < json.length()
                    && json.charAt(indice) >= '0'
                    && json.charAt(indice) <= '9') {
                indice++;
            }
            if (!permitirVazio && indice == inicio) {
                throw new IllegalArgumentException("Número JSON inválido.");
            }
        }

        private boolean proximoEh(char esperado) {
            return indice < json.length()
                && json.charAt(indice) == esperado;
        }

        private boolean consumir(char esperado) {
            if (!proximoEh(esperado)) {
                return false;
            }
            indice++;
            return true;
        }

        /**
         * Example: at "null}" the literal is consumed, but at "nullx" the method returns false. On
         * false the index is left unchanged.
         */
        private boolean consumirLiteral(String literal) {
            if (!json.regionMatches(indice, literal, 0, literal.length())) {
                return false;
            }
            int fim = indice + literal.length();
            if (fim < json.length()
                    && Character.isLetterOrDigit(json.charAt(fim))) {
                return false;
            }
            indice = fim;
            return true;
        }

        private void exigir(char esperado) {
            if (!consumir(esperado)) {
                throw new IllegalArgumentException("JSON inválido.");
            }
        }

        /**
         * Skips any character that Character.isWhitespace accepts, not only the four whitespace
         * characters of JSON.
         */
        private void ignorarEspacos() {
            while (indice < json.length()
                    && Character.isWhitespace(json.charAt(indice))) {
                indice++;
            }
        }

        private void exigirFim() {
            if (indice != json.length()) {
                throw new IllegalArgumentException(
                    "Conteúdo adicional após o JSON."
                );
            }
        }
    }
}
