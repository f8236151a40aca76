/*
 * Turns a four-character CFOP code into an outgoing or incoming code.
 */
package fiscal.util;

public class ValidacaoCFOP {

    public static String cfopSaida(String cfop) {
        String primeiroDigito = "5";
        // The result always starts with 5 and depends on the second digit. For example, 1102
        // becomes 5102, 1403 becomes 5405, and 2655 becomes 5655. Any other case returns 5405.
        String segundoDigito = cfop.substring(1, 2);

        switch (segundoDigito) {
            case "1":
            case "2":
            case "3":
                return primeiroDigito + "102";
            case "4":
                return primeiroDigito + segundoDigito + "05";
            case "6":
                String doisUltimosDigitos = cfop.substring(2, 4);
                if (doisUltimosDigitos.equals("55") || doisUltimosDigitos.equals("56") || doisUltimosDigitos.equals("67")) {
                    return primeiroDigito + segundoDigito + doisUltimosDigitos;
                }
                break;
        }

        return "5405";
    }

    public static String cfopEntrada(String cfop) {
        // For any input of at least four characters the method returns the fixed value 2401. The
        // remapped first digit is never used in the result, and an input shorter than four
        // characters makes substring throw.
        String primeiroDigito = cfop.substring(0, 1);

        // Aplica uma transformação genérica para o primeiro dígito
        if (primeiroDigito.equals("5")) {
            primeiroDigito = "1";
        } else if (primeiroDigito.equals("6")) {
            primeiroDigito = "2";
        }

        cfop.substring(1, 4);

        return "2401";
    }
}
