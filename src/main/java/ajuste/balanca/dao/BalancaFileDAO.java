/*
 * Reads and writes BalancaConfig as a UTF-8 properties file named balanca.txt, either in a folder
 * named by localInstalacao on drive C or at a given Path. ler and salvar share the same eight
 * keys. ler falls back to defaults for a missing or unreadable file, a missing key or an
 * unparsable number, while salvar rewrites the whole file.
 */
package ajuste.balanca.dao;

import ajuste.balanca.model.BalancaConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Properties;

public class BalancaFileDAO {

    private final File arquivo;

    public BalancaFileDAO(String localInstalacao) {
        this.arquivo = new File("C:\\" + localInstalacao + "\\balanca.txt");
    }

    BalancaFileDAO(Path arquivo) {
        this.arquivo = arquivo.toFile();
    }

    public BalancaConfig ler() {
        BalancaConfig c = new BalancaConfig();
        Properties p = new Properties();

        if (arquivo.exists()) {
            try (InputStream in = new FileInputStream(arquivo)) {
                p.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            } catch (IOException ignored) {
                // Mantem valores padrao quando o arquivo existe mas nao pode ser lido.
            }
        }

        // Any text other than true, ignoring case, gives false, so a misspelled value leaves the
        // scale disabled.
        c.setHabilitada(Boolean.parseBoolean(p.getProperty("habilitada", "false")));
        c.setModelo(p.getProperty("modelo", "TOLEDO"));
        c.setPorta(p.getProperty("porta", "COM1"));
        // For example, baudrate=abc yields 9600 and stopbits=1 yields 1.0.
        c.setBaudrate(parseInt(p.getProperty("baudrate", "9600"), 9600));
        c.setDataBits(parseInt(p.getProperty("databits", "8"), 8));
        c.setParity(p.getProperty("parity", "NONE"));
        c.setStopBits(parseDouble(p.getProperty("stopbits", "1.0"), 1.0));
        c.setComandoLeitura(p.getProperty("cmd", ""));
        return c;
    }

    /**
     * Only cmd is guarded against null. Properties rejects null values, so a null modelo, porta or
     * parity throws NullPointerException before the file is touched.
     */
    public void salvar(BalancaConfig c) throws IOException {
        Properties p = new Properties();
        p.setProperty("habilitada", Boolean.toString(c.isHabilitada()));
        p.setProperty("modelo", c.getModelo());
        p.setProperty("porta", c.getPorta());
        p.setProperty("baudrate", Integer.toString(c.getBaudrate()));
        p.setProperty("databits", Integer.toString(c.getDataBits()));
        p.setProperty("parity", c.getParity());
        p.setProperty("stopbits", Double.toString(c.getStopBits()));
        p.setProperty("cmd", c.getComandoLeitura() == null ? "" : c.getComandoLeitura());

        // Creates missing parent folders so a first save can open the file.
        File parentFile = arquivo.getParentFile();
        if (parentFile != null) {
            parentFile.mkdirs();
        }

        try (OutputStream out = new FileOutputStream(arquivo, false)) {
            p.store(new OutputStreamWriter(out, StandardCharsets.UTF_8), "balanca config");
        }
    }

    private int parseInt(String s, int d) {
        try {
            return Integer.parseInt(s);
        } catch (Exception e) {
            return d;
        }
    }

    private double parseDouble(String s, double d) {
        try {
            return Double.parseDouble(s);
        } catch (Exception e) {
            return d;
        }
    }
}
