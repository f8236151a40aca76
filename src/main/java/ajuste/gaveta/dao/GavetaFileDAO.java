/*
 * Persists the drawer setup in two UTF-8 text files under the installation directory. The first
 * line of gaveta.txt holds the mode, and the second line of impressora.txt holds the selected
 * printer name. Reads never throw: a missing or unreadable file yields defaults (mode 0, or an
 * empty line list). Writes create parent directories, overwrite the whole file and pass on
 * IOException. Saving the printer reads the existing lines first, so every other line in that file
 * survives.
 */
package ajuste.gaveta.dao;

import ajuste.gaveta.model.GavetaConfig;
import ajuste.gaveta.model.ImpressoraConfig;
import ajuste.gaveta.service.GavetaSettings;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class GavetaFileDAO {

    private final File gavetaTxt;        // linha 1 = modo
    private final File impressoraTxt;    // linha 2 (index 1) = impressora selecionada

    // ===== CONFIGURAÇÃO PADRÃO =====
    public GavetaFileDAO() {
        // Both paths are resolved once, at construction, from the installation directory set at
        // that moment, so a later configurarLocalInstalacao call does not move an existing DAO.
        this(GavetaSettings.resolverNoDiretorioInstalacao("gaveta.txt").toFile(),
                GavetaSettings.resolverNoDiretorioInstalacao("impressora.txt").toFile());
    }

    GavetaFileDAO(File gavetaTxt, File impressoraTxt) {
        this.gavetaTxt = gavetaTxt;
        this.impressoraTxt = impressoraTxt;
    }

    public GavetaConfig lerGaveta() {
        GavetaConfig cfg = new GavetaConfig();
        if (!gavetaTxt.exists()) {
            cfg.setModo(0);
            cfg.setPortaSerialIndex(0);
            return cfg;
        }
        try (BufferedReader br = new BufferedReader(new FileReader(gavetaTxt, StandardCharsets.UTF_8))) {
            String l1 = br.readLine();                        // modo
            // A null first line (empty file) or text such as "abc" or " 3" falls back to 0, while
            // "3" gives mode 3.
            int modo = parseIntSafe(l1, 0);
            cfg.setModo(modo);

            return cfg;
        } catch (IOException e) {
            cfg.setModo(0);
            return cfg;
        }
    }

    public void gravarGaveta(int modo) throws IOException {
        File parent = gavetaTxt.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }

        try (PrintWriter pw = new PrintWriter(new OutputStreamWriter(new FileOutputStream(gavetaTxt, false), StandardCharsets.UTF_8))) {
            // Only this first line is read back by lerGaveta, and the two blank lines after it are
            // ignored on reading.
            pw.println(modo);
            pw.println("");
            pw.println("");
        }
    }

    public void apagarGaveta() {
        if (gavetaTxt.exists()) {
            gavetaTxt.delete();
        }
    }

    // ===== IMPRESSORA =====
    public List<String> lerImpressoraLinhas() {
        List<String> linhas = new ArrayList<>();
        if (!impressoraTxt.exists()) {
            return linhas;
        }
        try (BufferedReader br = new BufferedReader(new FileReader(impressoraTxt, StandardCharsets.UTF_8))) {
            String s;
            // If an IOException occurs partway through, the lines already read are returned as
            // they are.
            while ((s = br.readLine()) != null) {
                linhas.add(s);
            }
        } catch (IOException ignore) {
        }
        return linhas;
    }

    public void salvarImpressoraSelecionada(String selecionada) throws IOException {
        // preserva linha 0, grava na linha 1
        List<String> linhas = lerImpressoraLinhas();
        while (linhas.size() < 2) {
            linhas.add("");
        }
        linhas.set(1, selecionada == null ? "" : selecionada);

        File parent = impressoraTxt.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }

        try (PrintWriter pw = new PrintWriter(new OutputStreamWriter(new FileOutputStream(impressoraTxt, false), StandardCharsets.UTF_8))) {
            for (String l : linhas) {
                pw.println(l);
            }
        }
    }

    public ImpressoraConfig lerImpressoraSelecionada() {
        ImpressoraConfig ic = new ImpressoraConfig();
        List<String> linhas = lerImpressoraLinhas();
        ic.setSelecionada(linhas.size() > 1 ? linhas.get(1) : "");
        return ic;
    }

    private int parseIntSafe(String s, int def) {
        try {
            return Integer.parseInt(s);
        } catch (Exception e) {
            return def;
        }
    }

}
