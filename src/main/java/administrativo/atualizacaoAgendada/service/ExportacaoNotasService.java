/*
 * Writes the XML of NFC-e and NF-e records listed by ExportacaoNotasDao into a folder, then marks
 * the written records as processed. processar resolves the folder once: the configured one, or
 * else the constructor default. It then runs six independent passes, covering authorised,
 * inutilised and cancelled notes for each model. A pass that throws is logged and makes the result
 * false, but the later passes still run with the same folder.
 */
package administrativo.atualizacaoAgendada.service;

import administrativo.atualizacaoAgendada.dao.ExportacaoNotasDao;
import administrativo.atualizacaoAgendada.model.RegistroXMLModel;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class ExportacaoNotasService {

    private final ExportacaoNotasDao dao = new ExportacaoNotasDao();
    private final String pastaPadrao;

    public ExportacaoNotasService(String pastaPadrao) {
        this.pastaPadrao = pastaPadrao;
    }

    public boolean processar(String bancoFlag) {
        boolean sucesso = true;
        // dir starts as the default so the later passes still have a folder if reading the
        // configured one throws.
        String dir = pastaPadrao;

        try {
            dir = dao.buscarDiretorioConfigurado();
            if (dir == null || dir.trim().isEmpty()) dir = pastaPadrao;
            File pasta = new File(dir);
            if (!pasta.exists()) pasta.mkdirs();

            List<RegistroXMLModel> lista = dao.listarNfceAutorizadas(bancoFlag);
            // Marking happens only after every file of the pass is written. If one write throws,
            // none of the pass's records are marked, including files already on disk, and they are
            // listed again on the next run.
            List<Integer> ids = marcarDepoisDeSalvar(lista, dir);
            dao.marcarNfceProcessadas(ids, bancoFlag, 1);
        } catch (Exception e) {
            System.err.println("ExportacaoNotasService (NFCe Autorizadas): " + e.getMessage());
            sucesso = false;
        }

        try {
            List<RegistroXMLModel> lista = dao.listarNfceInutilizadas(bancoFlag);
            List<Integer> ids = marcarDepoisDeSalvar(lista, dir);
            dao.marcarNfceProcessadas(ids, bancoFlag, 1);
        } catch (Exception e) {
            System.err.println("ExportacaoNotasService (NFCe Inut): " + e.getMessage());
            sucesso = false;
        }

        try {
            List<RegistroXMLModel> lista = dao.listarNfceCanceladas(bancoFlag);
            List<Integer> ids = marcarDepoisDeSalvar(lista, dir);
            dao.marcarNfceProcessadas(ids, bancoFlag, 1);
        } catch (Exception e) {
            System.err.println("ExportacaoNotasService (NFCe Canceladas): " + e.getMessage());
            sucesso = false;
        }

        try {
            List<RegistroXMLModel> lista = dao.listarNfeAutorizadas(bancoFlag);
            List<Integer> ids = marcarDepoisDeSalvar(lista, dir);
            dao.marcarNfeProcessadas(ids, bancoFlag, 1);
        } catch (Exception e) {
            System.err.println("ExportacaoNotasService (NFe Autorizadas): " + e.getMessage());
            sucesso = false;
        }

        try {
            List<RegistroXMLModel> lista = dao.listarNfeInutilizadas(bancoFlag);
            List<Integer> ids = marcarDepoisDeSalvar(lista, dir);
            dao.marcarNfeProcessadas(ids, bancoFlag, 1);
        } catch (Exception e) {
            System.err.println("ExportacaoNotasService (NFe Inut): " + e.getMessage());
            sucesso = false;
        }

        try {
            List<RegistroXMLModel> lista = dao.listarNfeCanceladas(bancoFlag);
            List<Integer> ids = salvarTodos(lista, dir);
            // Cancelled NF-e are marked with 2, while every other pass uses 1. It calls
            // salvarTodos directly, which is exactly what marcarDepoisDeSalvar does.
            dao.marcarNfeProcessadas(ids, bancoFlag, 2);
        } catch (Exception e) {
            System.err.println("ExportacaoNotasService (NFe Canceladas): " + e.getMessage());
            sucesso = false;
        }

        return sucesso;
    }

    private List<Integer> marcarDepoisDeSalvar(List<RegistroXMLModel> registros, String dir) throws Exception {
        return salvarTodos(registros, dir);
    }

    private List<Integer> salvarTodos(List<RegistroXMLModel> registros, String dir) throws Exception {
        ArrayList<Integer> ids = new ArrayList<>();
        for (RegistroXMLModel r : registros) {
            salvarXML(dir, r.getId(), r.getFilename(), r.getXml());
            ids.add(r.getId());
        }
        return ids;
    }

    /**
     * A null or blank XML throws, which ends the whole pass. The folder is created again for each
     * file, and an existing file with the same name is overwritten.
     */
    private void salvarXML(String destino, int id, String nome, String conteudo) throws Exception {
        if (conteudo == null || conteudo.isBlank()) {
            throw new IllegalArgumentException("XML vazio para exportacao id " + id);
        }
        new File(destino).mkdirs();
        File out = new File(destino, nomeArquivoSeguro(id, nome) + ".xml");
        try (FileOutputStream fos = new FileOutputStream(out)) {
            fos.write(conteudo.getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Builds the base file name. "NFe123.xml" gives "NFe123", and "a/b:c" gives "a_b_c". A name
     * starting with "<", or one left blank, becomes "XML-" plus the id. The result is cut to 120
     * characters, so records that produce the same name write to the same file.
     */
    private String nomeArquivoSeguro(int id, String nome) {
        String seguro = nome == null ? "" : nome.trim();
        if (seguro.startsWith("<?xml") || seguro.startsWith("<")) seguro = "";
        if (seguro.toLowerCase().endsWith(".xml")) {
            seguro = seguro.substring(0, seguro.length() - 4);
        }
        seguro = seguro.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").trim();
        if (seguro.isBlank()) seguro = "XML-" + id;
        if (seguro.length() > 120) seguro = seguro.substring(0, 120);
        return seguro;
    }
}
