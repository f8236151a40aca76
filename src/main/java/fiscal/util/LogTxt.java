/*
 * Writes one line of text to a file as soon as the object is built, either appending to the file
 * or replacing it.
 */
package fiscal.util;

import java.io.FileWriter;
import java.io.PrintWriter;

public class LogTxt {

    private PrintWriter printWrit;

    public LogTxt(String registro, String destino, boolean continuar) {

        try {
            // FileWriter treats continuar as its append flag: true adds to the end of the file,
            // false truncates it first. Any error is printed to standard error and is not
            // rethrown.
            printWrit = new PrintWriter(new FileWriter(destino, continuar));
            printWrit.println(registro);
            printWrit.close();
        } catch (Exception e) {
            System.err.println(e);

        }

    }

}
