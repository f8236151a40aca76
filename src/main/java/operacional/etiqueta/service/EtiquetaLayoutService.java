/*
 * Persists label layouts in two stores. Numbered slots 1 to 6 go to disk as a properties file plus
 * generated JRXML and compiled Jasper files. Named layouts go to a database through the DAO as
 * JSON, JRXML and compiled Jasper bytes. Saving a slot copies logo images into a logos folder,
 * rewrites each field's logo path, and copies the compiled .jasper into a second folder. Loading
 * from either store fills every missing or unparseable value with fixed defaults. Names of the
 * form "Personalizado" plus digits are routed to the disk slots, and named saves reject them.
 */
package operacional.etiqueta.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import net.sf.jasperreports.engine.JRException;

import operacional.OperacionalContext;
import operacional.etiqueta.dao.EtiquetaLayoutBancoDao;
import operacional.etiqueta.model.EtiquetaLayout;
import operacional.etiqueta.model.EtiquetaLayoutCampo;
import operacional.etiqueta.model.EtiquetaLayoutRegistro;
import operacional.etiqueta.model.FormatoEtiqueta;

public class EtiquetaLayoutService {
    /**
     * Legacy file name. Slot 1 is written here as well as to its own file, and it is read here
     * when slot 1's own file is absent.
     */
    private static final String NOME_ARQUIVO = "layout-etiqueta.properties";

    private final Path pastaLayouts;
    /**
     * Folder that receives a copy of each compiled .jasper. It is the install root with the
     * default constructor and the same folder as pastaLayouts with the one-argument constructor.
     */
    private final Path pastaPersonalizados;
    private final EtiquetaJasperLayoutGenerator jasperGenerator = new EtiquetaJasperLayoutGenerator();
    private final EtiquetaLayoutBancoDao bancoDao = new EtiquetaLayoutBancoDao();
    private final ObjectMapper mapper = new ObjectMapper();

    /**
     * Layouts live under C:/ plus localInstalacao plus "etiquetas", while the .jasper copies go
     * straight into C:/ plus localInstalacao.
     */
    public EtiquetaLayoutService() {
        Path base = Paths.get("C:/", OperacionalContext.localInstalacao);
        this.pastaLayouts = base.resolve("etiquetas");
        this.pastaPersonalizados = base;
    }

    public EtiquetaLayoutService(Path pastaLayouts) {
        this(pastaLayouts, pastaLayouts);
    }

    EtiquetaLayoutService(Path pastaLayouts, Path pastaPersonalizados) {
        this.pastaLayouts = pastaLayouts;
        this.pastaPersonalizados = pastaPersonalizados;
    }

    public Path arquivoPadrao() {
        return pastaLayouts.resolve(NOME_ARQUIVO);
    }

    /**
     * The slot is clamped by nomePersonalizado, so 9 resolves to Personalizado6.properties and 0
     * to Personalizado1.properties.
     */
    public Path arquivoLayoutPersonalizado(int personalizado) {
        return pastaLayouts.resolve(nomePersonalizado(personalizado) + ".properties");
    }

    public Path pastaLogos() {
        return pastaLayouts.resolve("logos");
    }

    public Path pastaJasper() {
        return pastaLayouts.resolve("jasper");
    }

    /**
     * The "default" JRXML, Jasper and compatibility files are simply slot 1's files.
     */
    public Path arquivoJrxmlPadrao() {
        return arquivoJrxmlPersonalizado(1);
    }

    public Path arquivoJasperPadrao() {
        return arquivoJasperPersonalizado(1);
    }

    public Path arquivoJasperCompatibilidade() {
        return arquivoJasperCompatibilidade(1);
    }

    public Path arquivoJrxmlPersonalizado(int personalizado) {
        return pastaJasper().resolve(nomePersonalizado(personalizado) + ".jrxml");
    }

    public Path arquivoJasperPersonalizado(int personalizado) {
        return pastaJasper().resolve(nomePersonalizado(personalizado) + ".jasper");
    }

    /**
     * Unlike arquivoJasperPersonalizado, this resolves against pastaPersonalizados rather than the
     * jasper subfolder.
     */
    public Path arquivoJasperCompatibilidade(int personalizado) {
        return pastaPersonalizados.resolve(nomePersonalizado(personalizado) + ".jasper");
    }

    public void salvar(EtiquetaLayout layout) throws IOException, JRException {
        salvar(layout, 1);
    }

    /**
     * Steps run in order: properties first, then JRXML and .jasper, then the copy. A failure
     * partway, such as a missing logo, can leave earlier files written and later ones stale.
     */
    public void salvar(EtiquetaLayout layout, int personalizado) throws IOException, JRException {
        int slot = normalizarPersonalizado(personalizado);
        // Files.newOutputStream does not create parent folders, so the layouts folder must exist
        // before the properties are stored.
        Files.createDirectories(pastaLayouts);
        Properties props = new Properties();
        props.setProperty("larguraMm", texto(layout.getLarguraMm()));
        props.setProperty("alturaMm", texto(layout.getAlturaMm()));
        // "dividido" is still written, but colunas() on load prefers "colunas" and falls back to
        // it only when that key is absent.
        props.setProperty("dividido", Boolean.toString(layout.isDividido()));
        props.setProperty("colunas", Integer.toString(layout.getColunas()));
        // The field count is what tells carregar how many "campo.N." prefixes to read.
        props.setProperty("campos", String.valueOf(layout.getCampos().size()));

        for (int i = 0; i < layout.getCampos().size(); i++) {
            EtiquetaLayoutCampo campo = layout.getCampos().get(i);
            String prefixo = "campo." + i + ".";
            props.setProperty(prefixo + "tipo", texto(campo.getTipo()));
            props.setProperty(prefixo + "x", texto(campo.getX()));
            props.setProperty(prefixo + "y", texto(campo.getY()));
            props.setProperty(prefixo + "largura", texto(campo.getLargura()));
            props.setProperty(prefixo + "altura", texto(campo.getAltura()));
            props.setProperty(prefixo + "fonte", texto(campo.getFonte()));
            // A blank or null family is stored as "Serif", matching the default used when loading.
            props.setProperty(prefixo + "fonteFamilia", texto(fonteFamilia(campo.getFonteFamilia())));
            props.setProperty(prefixo + "negrito", Boolean.toString(campo.isNegrito()));
            props.setProperty(prefixo + "quebrarLinha", Boolean.toString(campo.isQuebrarLinha()));
            props.setProperty(prefixo + "ajustarFonte", Boolean.toString(campo.isAjustarFonte()));
            props.setProperty(prefixo + "espacoLinha", texto(campo.getEspacoLinha()));
            // Only "logo" fields keep a path. Every other type has its path cleared. The caller's
            // field object is changed in place with the copied path.
            String arquivoLogo = "logo".equals(campo.getTipo())
                ? salvarLogo(campo.getArquivoLogo(), slot, i)
                : "";
            campo.setArquivoLogo(arquivoLogo);
            props.setProperty(prefixo + "arquivoLogo", texto(arquivoLogo));
        }

        Path arquivoLayout = arquivoLayoutPersonalizado(slot);
        try (OutputStream out = Files.newOutputStream(arquivoLayout)) {
            props.store(out, "Layout visual de etiqueta");
        }
        // Slot 1 is also written to the legacy file, so anything that still reads
        // layout-etiqueta.properties sees the same layout.
        if (slot == 1) {
            try (OutputStream out = Files.newOutputStream(arquivoPadrao())) {
                props.store(out, "Layout visual de etiqueta");
            }
        }

        Path arquivoJasper = arquivoJasperPersonalizado(slot);
        // The generator receives the layout after its logo paths were rewritten, so the report
        // points at the copies in the logos folder.
        jasperGenerator.gerar(layout, arquivoJrxmlPersonalizado(slot), arquivoJasper);
        Path compatibilidade = arquivoJasperCompatibilidade(slot);
        // The absolute, normalized form guarantees a non-null parent even when pastaPersonalizados
        // was given as a relative path.
        Files.createDirectories(compatibilidade.toAbsolutePath().normalize().getParent());
        // REPLACE_EXISTING lets each save overwrite the previous copy for the slot.
        Files.copy(arquivoJasper, compatibilidade, StandardCopyOption.REPLACE_EXISTING);
    }

    public void salvar(EtiquetaLayout layout, String destino, FormatoEtiqueta formato)
            throws IOException, JRException, SQLException {
        salvarNomeado(layout, destino, formato);
    }

    /**
     * The name is validated and trimmed before any generation, so blank or legacy names throw
     * IllegalArgumentException without touching the database. A null format is stored as CONTINUO.
     * Logo paths go into the JSON as they stand, and no file is copied into the logos folder.
     */
    public void salvarNomeado(EtiquetaLayout layout, String nome, FormatoEtiqueta formato)
            throws IOException, JRException, SQLException {
        String nomeTratado = nomeLayout(nome);
        String jrxml = jasperGenerator.gerarJrxml(layout);
        byte[] jasper = jasperGenerator.compilarJasper(jrxml);
        bancoDao.salvar(nomeTratado,
                formato == null ? FormatoEtiqueta.CONTINUO : formato,
                layout.getLarguraMm(),
                layout.getAlturaMm(),
                layout.getColunas(),
                layoutJson(layout),
                jrxml,
                jasper);
    }

    public EtiquetaLayout carregar() throws IOException {
        return carregar(1);
    }

    /**
     * The slot is clamped first, so out-of-range numbers load slot 1 or 6 rather than failing.
     */
    public EtiquetaLayout carregar(int personalizado) throws IOException {
        EtiquetaLayout layout = new EtiquetaLayout();
        int slot = normalizarPersonalizado(personalizado);
        Path arquivo = arquivoLayoutPersonalizado(slot);
        // Only slot 1 has a fallback file. Other slots without a file return an empty layout.
        if (!Files.exists(arquivo) && slot == 1) {
            arquivo = arquivoPadrao();
        }
        // With no file at all, the EtiquetaLayout is returned exactly as constructed.
        if (!Files.exists(arquivo)) {
            return layout;
        }

        Properties props = new Properties();
        try (InputStream in = Files.newInputStream(arquivo)) {
            props.load(in);
        }
        // Missing or non-numeric sizes become 100 by 30 mm.
        layout.setLarguraMm(numero(props.getProperty("larguraMm"), 100));
        layout.setAlturaMm(numero(props.getProperty("alturaMm"), 30));
        layout.setColunas(colunas(props));

        // A missing count reads as 0, which yields a layout with no fields.
        int total = (int) numero(props.getProperty("campos"), 0);
        for (int i = 0; i < total; i++) {
            String prefixo = "campo." + i + ".";
            String tipo = props.getProperty(prefixo + "tipo", "");
            // A blank type skips that index without shifting the ones after it, so the loaded list
            // can be shorter than "campos".
            if (tipo.isBlank()) {
                continue;
            }
            EtiquetaLayoutCampo campo = new EtiquetaLayoutCampo(
                    tipo,
                    numero(props.getProperty(prefixo + "x"), 10),
                    numero(props.getProperty(prefixo + "y"), 10),
                    numero(props.getProperty(prefixo + "largura"), 120),
                    numero(props.getProperty(prefixo + "altura"), 28),
                    numero(props.getProperty(prefixo + "fonte"), 12));
            campo.setFonteFamilia(fonteFamilia(props.getProperty(prefixo + "fonteFamilia", "Serif")));
            // Bold defaults to true while the other flags default to false, the same defaults as
            // layoutDoJson.
            campo.setNegrito(Boolean.parseBoolean(props.getProperty(prefixo + "negrito", "true")));
            campo.setQuebrarLinha(Boolean.parseBoolean(props.getProperty(prefixo + "quebrarLinha", "false")));
            campo.setAjustarFonte(Boolean.parseBoolean(props.getProperty(prefixo + "ajustarFonte", "false")));
            campo.setEspacoLinha(numero(props.getProperty(prefixo + "espacoLinha"), 0));
            campo.setArquivoLogo(props.getProperty(prefixo + "arquivoLogo", ""));
            layout.addCampo(campo);
        }
        return layout;
    }

    /**
     * A legacy name such as " personalizado4 " loads slot 4 from disk. Any other name is looked up
     * in the database untrimmed, while salvarNomeado trims before storing.
     */
    public EtiquetaLayout carregar(String destino) throws IOException, SQLException {
        if (ehPersonalizadoLegado(destino)) {
            return carregar(personalizado(destino));
        }
        EtiquetaLayoutRegistro registro = bancoDao.buscarPorNome(destino)
                .orElseThrow(() -> new IOException("Layout nao encontrado: " + destino));
        return layoutDoJson(registro.getLayoutJson());
    }

    /**
     * A SQLException is swallowed and yields an empty list, so callers cannot tell a failure from
     * having no layouts.
     */
    public List<String> listarNomesBanco(FormatoEtiqueta formato) {
        try {
            return bancoDao.listarAtivos(formato).stream()
                    .map(EtiquetaLayoutRegistro::getNome)
                    .toList();
        } catch (SQLException e) {
            return List.of();
        }
    }

    /**
     * The name goes through the same validation as saving, so a blank or legacy name throws
     * IllegalArgumentException instead of returning false.
     */
    public boolean excluirNomeado(String nome) throws SQLException {
        return bancoDao.excluirPorNome(nomeLayout(nome));
    }

    /**
     * The whole compiled report is held in memory. Callers get a fresh stream each call.
     */
    public InputStream abrirJasperBanco(String nome) throws IOException, SQLException {
        EtiquetaLayoutRegistro registro = bancoDao.buscarPorNome(nome)
                .orElseThrow(() -> new IOException("Layout nao encontrado no banco: " + nome));
        byte[] jasper = registro.getJasper();
        if (jasper == null || jasper.length == 0) {
            throw new IOException("Layout sem Jasper salvo no banco: " + nome);
        }
        return new ByteArrayInputStream(jasper);
    }

    /**
     * Blank input returns "". A missing file or a directory throws. A file already inside the
     * logos folder is returned unchanged, so it is never copied onto itself. Otherwise
     * "C:/img/Minha Logo.png" in slot 3 at index 2 becomes logos/logo-3-2-Minha_Logo.png,
     * replacing any earlier copy for that slot and index.
     */
    private String salvarLogo(String caminho, int slot, int indice) throws IOException {
        if (caminho == null || caminho.isBlank()) {
            return "";
        }
        Path origem = Paths.get(caminho).toAbsolutePath().normalize();
        if (!Files.exists(origem) || Files.isDirectory(origem)) {
            throw new IOException("Arquivo da logo nao encontrado: " + caminho);
        }
        Path pastaDestino = pastaLogos().toAbsolutePath().normalize();
        // Both paths are absolute and normalized, so the prefix test compares real path components
        // rather than raw text.
        if (origem.startsWith(pastaDestino)) {
            return origem.toString();
        }
        Files.createDirectories(pastaDestino);
        String nomeSeguro = nomeSeguro(origem.getFileName() == null ? "logo" : origem.getFileName().toString());
        Path destino = pastaDestino.resolve("logo-" + slot + "-" + indice + "-" + nomeSeguro);
        Files.copy(origem, destino, StandardCopyOption.REPLACE_EXISTING);
        return destino.toString();
    }

    private static String nomeSeguro(String nome) {
        // Each character outside letters, digits, dot, underscore and hyphen becomes "_", so
        // "logo(1).png" becomes "logo_1_.png".
        return nome.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    /**
     * LinkedHashMap keeps keys in insertion order in the JSON. No "dividido" key is written,
     * because the column count alone is stored.
     */
    private String layoutJson(EtiquetaLayout layout) throws IOException {
        Map<String, Object> root = new LinkedHashMap<>();
        root.put("larguraMm", layout.getLarguraMm());
        root.put("alturaMm", layout.getAlturaMm());
        root.put("colunas", layout.getColunas());
        List<Map<String, Object>> camposJson = new ArrayList<>();
        for (EtiquetaLayoutCampo campo : layout.getCampos()) {
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("tipo", campo.getTipo());
            item.put("x", campo.getX());
            item.put("y", campo.getY());
            item.put("largura", campo.getLargura());
            item.put("altura", campo.getAltura());
            item.put("fonte", campo.getFonte());
            item.put("fonteFamilia", fonteFamilia(campo.getFonteFamilia()));
            item.put("negrito", campo.isNegrito());
            item.put("quebrarLinha", campo.isQuebrarLinha());
            item.put("ajustarFonte", campo.isAjustarFonte());
            item.put("espacoLinha", campo.getEspacoLinha());
            item.put("arquivoLogo", texto(campo.getArquivoLogo()));
            camposJson.add(item);
        }
        root.put("campos", camposJson);
        return mapper.writeValueAsString(root);
    }

    private EtiquetaLayout layoutDoJson(String json) throws IOException {
        JsonNode root = mapper.readTree(json);
        EtiquetaLayout layout = new EtiquetaLayout();
        // Numbers are read as text and then parsed, so absent nodes, whose text is empty, and
        // quoted numbers both go through numero and its default.
        layout.setLarguraMm(numero(root.path("larguraMm").asText(), 100));
        layout.setAlturaMm(numero(root.path("alturaMm").asText(), 30));
        // An absent "colunas" gives 1.
        layout.setColunas(root.path("colunas").asInt(1));
        // When "campos" is absent, path returns a missing node that iterates over nothing, giving
        // a layout with no fields.
        for (JsonNode node : root.path("campos")) {
            String tipo = node.path("tipo").asText("");
            if (tipo.isBlank()) {
                continue;
            }
            EtiquetaLayoutCampo campo = new EtiquetaLayoutCampo(
                    tipo,
                    numero(node.path("x").asText(), 10),
                    numero(node.path("y").asText(), 10),
                    numero(node.path("largura").asText(), 120),
                    numero(node.path("altura").asText(), 28),
                    numero(node.path("fonte").asText(), 12));
            campo.setFonteFamilia(fonteFamilia(node.path("fonteFamilia").asText("Serif")));
            campo.setNegrito(node.path("negrito").asBoolean(true));
            campo.setQuebrarLinha(node.path("quebrarLinha").asBoolean(false));
            campo.setAjustarFonte(node.path("ajustarFonte").asBoolean(false));
            campo.setEspacoLinha(numero(node.path("espacoLinha").asText(), 0));
            campo.setArquivoLogo(node.path("arquivoLogo").asText(""));
            layout.addCampo(campo);
        }
        return layout;
    }

    public static boolean ehPersonalizadoLegado(String valor) {
        // The match is case-insensitive after trimming and accepts any number of digits.
        // "personalizado12" matches, and carregar(int) later clamps it to slot 6.
        return valor != null && valor.trim().matches("(?i)Personalizado\\d+");
    }

    private static int personalizado(String valor) {
        try {
            // All non-digits are stripped, so "Personalizado3" gives 3. Any parse failure, such as
            // a digit run too large for an int, gives 1.
            return Integer.parseInt(valor.replaceAll("\\D+", ""));
        } catch (Exception e) {
            return 1;
        }
    }

    /**
     * Returns the trimmed name. Blank or null input and legacy slot names are rejected with
     * IllegalArgumentException.
     */
    private static String nomeLayout(String nome) {
        String valor = nome == null ? "" : nome.trim();
        if (valor.isBlank()) {
            throw new IllegalArgumentException("Informe o nome da etiqueta.");
        }
        if (ehPersonalizadoLegado(valor)) {
            throw new IllegalArgumentException("Use outro nome ou selecione o personalizado legado.");
        }
        return valor;
    }

    private static String fonteFamilia(String valor) {
        return valor == null || valor.isBlank() ? "Serif" : valor;
    }

    /**
     * Clamps to the six slots. For example, -2 becomes 1, 4 stays 4 and 10 becomes 6.
     */
    private static int normalizarPersonalizado(int personalizado) {
        if (personalizado < 1) {
            return 1;
        }
        if (personalizado > 6) {
            return 6;
        }
        return personalizado;
    }

    private static String nomePersonalizado(int personalizado) {
        return "Personalizado" + normalizarPersonalizado(personalizado);
    }

    private static String texto(String valor) {
        return valor == null ? "" : valor;
    }

    private static String texto(double valor) {
        // Produces text such as "100.0", which numero parses back when loading.
        return Double.toString(valor);
    }

    /**
     * A null value throws inside parseDouble, which is caught, so null, blank and non-numeric text
     * all give padrao.
     */
    private static double numero(String valor, double padrao) {
        try {
            return Double.parseDouble(valor);
        } catch (Exception e) {
            return padrao;
        }
    }

    /**
     * A present "colunas" wins and is truncated to int, so "2.0" gives 2. Files without it fall
     * back to "dividido": true gives 2 columns, otherwise 1.
     */
    private static int colunas(Properties props) {
        String valor = props.getProperty("colunas");
        if (valor != null && !valor.isBlank()) {
            return (int) numero(valor, 1);
        }
        return Boolean.parseBoolean(props.getProperty("dividido", "false")) ? 2 : 1;
    }
}
