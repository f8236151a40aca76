/*
 * Immutable row of the manifest listing, built by ManifestoDAO from tbl_manifesto columns. Getters
 * expose both raw values and display text: null strings read as "", a null value becomes zero at
 * construction, and dates use dd/MM/yyyy. Status flags come from ManifestoStatus as codes, labels
 * and "true"/"false" text. contem searches across that display text, and the repository's default
 * filter relies on it in memory.
 */
package obdevia.manifesto.model;

import norvotor.ui.metodos.FormatGeral;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

public class ManifestoNota {
    private static final DateTimeFormatter DATA_VIEW = DateTimeFormatter.ofPattern("dd/MM/yyyy");

    private final long nsu;
    private final LocalDate emissao;
    private final String fornecedor;
    private final String cnpj;
    private final BigDecimal valorNota;
    private final String chave;
    private final int statusCodigo;
    private final boolean importado;

    public ManifestoNota(
            long nsu,
            LocalDate emissao,
            String fornecedor,
            String cnpj,
            BigDecimal valorNota,
            String chave,
            int statusCodigo,
            boolean importado
    ) {
        this.nsu = nsu;
        this.emissao = emissao;
        this.fornecedor = fornecedor;
        this.cnpj = cnpj;
        // Null values become zero, so getValorNota never formats null.
        this.valorNota = valorNota == null ? BigDecimal.ZERO : valorNota;
        this.chave = chave;
        this.statusCodigo = statusCodigo;
        this.importado = importado;
    }

    public long getNsu() {
        return nsu;
    }

    public String getNumSeq() {
        return String.valueOf(nsu);
    }

    public LocalDate getEmissao() {
        return emissao;
    }

    public String getDataEmissao() {
        return emissao == null ? "" : DATA_VIEW.format(emissao);
    }

    public String getFornecedor() {
        return fornecedor == null ? "" : fornecedor;
    }

    public String getCnpj() {
        return cnpj == null ? "" : cnpj;
    }

    public BigDecimal getValorNotaDecimal() {
        return valorNota;
    }

    public String getValorNota() {
        return FormatGeral.formatDinheiro().format(valorNota);
    }

    public String getChave() {
        return chave == null ? "" : chave;
    }

    public int getStatusCodigo() {
        return statusCodigo;
    }

    public String getStatus() {
        return ManifestoStatus.descricao(statusCodigo);
    }

    public boolean isImportadoBoolean() {
        return importado;
    }

    /**
     * Returned as the text "true" or "false", which contem also searches, so a filter of "true"
     * matches imported or importable rows.
     */
    public String getImportado() {
        return importado ? "true" : "false";
    }

    public boolean isDisponivelBoolean() {
        return ManifestoStatus.disponivelParaImportar(statusCodigo);
    }

    public String getDisponivel() {
        return isDisponivelBoolean() ? "true" : "false";
    }

    /**
     * Blank or null filters match everything. Otherwise both the filter and a space-joined line of
     * the display values are uppercased, stripped of '.', '-' and '/', then compared by substring.
     * For example, the filter "678/0001" becomes "6780001" and matches CNPJ "12.345.678/0001-90",
     * which normalizes to "12345678000190". The filter is not trimmed.
     */
    public boolean contem(String filtro) {
        if (filtro == null || filtro.isBlank()) {
            return true;
        }
        String normalizado = normalizarFiltro(filtro);
        String linha = String.join(" ",
                getNumSeq(),
                getDataEmissao(),
                getFornecedor(),
                getCnpj(),
                getValorNota(),
                getChave(),
                getStatus(),
                String.valueOf(getStatusCodigo()),
                getImportado(),
                getDisponivel());
        return normalizarFiltro(linha).contains(normalizado);
    }

    private static String normalizarFiltro(String texto) {
        return texto == null
                ? ""
                : texto.toUpperCase().replace(".", "").replace("-", "").replace("/", "");
    }
}
