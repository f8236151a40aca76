/*
 * Keeps one chosen PrintService in a field. detectaImpressoras must run first to set it, and both
 * imprime and imprimeSemPular send through enviar, which encodes the text and submits a raw print
 * job. The two senders report failure differently: imprime throws IllegalStateException, while
 * imprimeSemPular logs to stderr and returns false.
 */
package norvotor.ui.impressora;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintException;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.SimpleDoc;

/**
 * Impressão de texto puro (cupons, testes, comando da gaveta) direto na fila da impressora,
 * sem desenho: os bytes vão como estão, em CP850, a página de código das impressoras térmicas.
 */
public class Impressora {

    private static final Charset CODIFICACAO = Charset.forName("Cp850");
    /** Linhas em branco depois do texto, para que o papel saia da guilhotina. */
    private static final String AVANCO = "\n\n\n\n\n\n";

    /**
     * Null until detectaImpressoras runs. It stays null if the system has no default printer and
     * no printer matches the name.
     */
    private PrintService impressora;

    /** Nomes das impressoras instaladas. */
    public List<String> retornaImressora() {
        List<String> nomes = new ArrayList<>();
        for (PrintService servico : PrintServiceLookup.lookupPrintServices(null, null)) {
            nomes.add(servico.getName());
        }
        return nomes;
    }

    /**
     * Escolhe a impressora pelo nome (sem diferenciar maiúsculas); sem uma com esse nome, fica a
     * padrão do sistema.
     */
    public void detectaImpressoras(String nome) {
        // The default is set first, so a null, blank or unmatched name leaves the system default
        // in place.
        impressora = PrintServiceLookup.lookupDefaultPrintService();
        for (PrintService servico : PrintServiceLookup.lookupPrintServices(null, null)) {
            // Only the argument is trimmed. For example, " caixa " matches a service named
            // "CAIXA", but a service name that has its own trailing space does not match.
            if (servico.getName().equalsIgnoreCase(nome == null ? "" : nome.trim())) {
                impressora = servico;
                return;
            }
        }
    }

    /**
     * Imprime o texto e avança o papel. Sem impressora, ou se a fila recusar, lança
     * IllegalStateException.
     */
    public void imprime(String texto) {
        try {
            enviar(texto + AVANCO);
        } catch (PrintException e) {
            throw new IllegalStateException("Falha ao imprimir: " + e.getMessage(), e);
        }
    }

    /**
     * Envia o texto sem avançar o papel (comandos como a abertura da gaveta). Devolve false se não
     * foi possível enviar.
     */
    public boolean imprimeSemPular(String texto) {
        try {
            enviar(texto);
            return true;
        } catch (PrintException | IllegalStateException e) {
            System.err.println("Falha ao enviar à impressora: " + e.getMessage());
            return false;
        }
    }

    private void enviar(String texto) throws PrintException {
        if (impressora == null) {
            throw new IllegalStateException("Nenhuma impressora encontrada.");
        }
        DocPrintJob trabalho = impressora.createPrintJob();
        // AUTOSENSE lets the print service decide the format from the raw bytes, and passing no
        // attributes leaves the queue defaults. getBytes replaces characters that CP850 cannot
        // encode instead of failing.
        trabalho.print(new SimpleDoc(texto.getBytes(CODIFICACAO), DocFlavor.BYTE_ARRAY.AUTOSENSE, null), null);
    }
}
