/*
 * Holds one field of one invoice item: its trimmed raw values, the fixed list of allowed choices,
 * and the one mutable current choice. Factory methods per choice mode build the options and an
 * automatic initial choice, and the constructor validates that choice. Source fields store the
 * label XML or Cadastro as their choice, candidate fields store the CFOP code itself, and
 * getValorAplicado turns either into the value that takes effect.
 */
package obdevia.revisaofiscal.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public final class RevisaoFiscalLinha {

    /**
     * These labels are the option strings offered for source fields.
     */
    public static final String FONTE_XML = "XML";
    public static final String FONTE_CADASTRO = "Cadastro";

    private final int numeroItem;
    private final String produto;
    private final RevisaoFiscalCampo campo;
    private final String valorXml;
    private final String valorCadastro;
    private final List<String> opcoes;
    /**
     * A null choice means the row is unresolved, except for read-only rows.
     */
    private String escolha;

    private RevisaoFiscalLinha(int numeroItem, String produto, RevisaoFiscalCampo campo,
                       String valorXml, String valorCadastro, List<String> opcoes,
                       String escolha) {
        if (numeroItem <= 0) {
            throw new IllegalArgumentException("O numero do item deve ser positivo.");
        }
        this.numeroItem = numeroItem;
        this.produto = normalizar(produto);
        this.campo = Objects.requireNonNull(campo, "Campo fiscal nao informado.");
        this.valorXml = normalizar(valorXml);
        this.valorCadastro = normalizar(valorCadastro);
        this.opcoes = List.copyOf(opcoes);
        this.escolha = escolha;
        // The initial choice may be null, but a non-null one must be among the options.
        validarEscolha(escolha, true);
    }

    static RevisaoFiscalLinha fonte(int numeroItem, String produto, RevisaoFiscalCampo campo,
                            String valorXml, String valorCadastro) {
        if (!campo.permiteEscolherFonte()) {
            throw new IllegalArgumentException("O campo nao permite escolher XML ou cadastro.");
        }

        // At most one source is ever offered, so the options are [XML], [Cadastro] or none. For
        // example, NCM "1234.56.78" strips to "12345678", which is valid, so XML is offered and
        // chosen.
        List<String> fontesValidas = new ArrayList<>(1);
        if (valorValido(campo, valorXml)) {
            fontesValidas.add(FONTE_XML);
        } else if (valorValido(campo, valorCadastro)) {
            // O cadastro só é oferecido quando o valor do XML é inválido.
            fontesValidas.add(FONTE_CADASTRO);
        }

        String escolhaInicial = fontesValidas.isEmpty() ? null : fontesValidas.get(0);
        return new RevisaoFiscalLinha(numeroItem, produto, campo, valorXml, valorCadastro,
                fontesValidas, escolhaInicial);
    }

    static RevisaoFiscalLinha somenteLeitura(int numeroItem, String produto,
                                     RevisaoFiscalCampo campo, String valorXml) {
        if (!campo.isSomenteLeitura()) {
            throw new IllegalArgumentException("O campo informado nao e somente leitura.");
        }

        // The check uses trimmed text only, so a CFOP with separators such as dots is rejected
        // here.
        if (campo == RevisaoFiscalCampo.CFOP_NOTA
                && !normalizar(valorXml).matches("[567]\\d{3}")) {
            throw new IllegalArgumentException("CFOP da nota invalido: " + normalizar(valorXml));
        }

        // Read-only rows have no options and must keep a null choice; they count as resolved
        // anyway.
        return new RevisaoFiscalLinha(numeroItem, produto, campo, valorXml, "",
                List.of(), null);
    }

    static RevisaoFiscalLinha candidatos(int numeroItem, String produto,
                                 RevisaoFiscalCampo campo, List<String> candidatos) {
        if (!campo.permiteEscolherCandidato()) {
            throw new IllegalArgumentException("O campo nao permite escolher candidatos.");
        }

        // Candidates are only trimmed here and must be 1, 2 or 3 followed by three digits;
        // duplicates are dropped.
        List<String> opcoesValidas = candidatos == null ? List.of() : candidatos.stream()
                .map(RevisaoFiscalLinha::normalizar)
                .filter(valor -> valor.matches("[123]\\d{3}"))
                .distinct()
                .toList();
        // One valid candidate is chosen automatically; with two or more the user must pick, and
        // with none the row stays unresolved.
        String escolhaInicial = opcoesValidas.size() == 1
                ? opcoesValidas.get(0)
                : null;
        // The candidates are joined into the Cadastro value, for example "1102, 1949", so the
        // table's Cadastro column shows what can be picked.
        return new RevisaoFiscalLinha(numeroItem, produto, campo, "",
                String.join(", ", opcoesValidas), opcoesValidas, escolhaInicial);
    }

    public void selecionar(String novaEscolha) {
        String escolhaNormalizada = novaEscolha == null ? null : novaEscolha.trim();
        // Unlike construction, null is rejected here; on failure the exception leaves the current
        // choice unchanged.
        validarEscolha(escolhaNormalizada, false);
        escolha = escolhaNormalizada;
    }

    private void validarEscolha(String valor, boolean permitirAusente) {
        if (campo.isSomenteLeitura()) {
            if (valor != null) {
                throw new IllegalArgumentException("Campo somente leitura nao aceita escolha.");
            }
            return;
        }

        if (valor == null && permitirAusente) {
            return;
        }
        if (valor != null && opcoes.contains(valor)) {
            return;
        }
        throw new IllegalArgumentException("Escolha fiscal invalida para " + campo.getDescricao()
                + ": " + normalizar(valor));
    }

    public int getNumeroItem() {
        return numeroItem;
    }

    public String getProduto() {
        return produto;
    }

    public RevisaoFiscalCampo getCampo() {
        return campo;
    }

    public String getCampoDescricao() {
        return campo.getDescricao();
    }

    public String getValorXml() {
        return valorXml;
    }

    public String getValorCadastro() {
        return valorCadastro;
    }

    public String getValorAplicado() {
        if (campo.isSomenteLeitura()) {
            return valorXml;
        }
        if (escolha == null) {
            return "";
        }
        if (campo.permiteEscolherCandidato()) {
            return escolha;
        }
        // Source rows return the trimmed raw value of the chosen source, not the
        // separator-stripped form used for validation.
        return FONTE_XML.equals(escolha) ? valorXml : valorCadastro;
    }

    public List<String> getOpcoes() {
        return opcoes;
    }

    public String getEscolha() {
        return escolha;
    }

    public boolean isEditavel() {
        return !campo.isSomenteLeitura();
    }

    public boolean isResolvida() {
        return campo.isSomenteLeitura() || escolha != null;
    }

    private static String normalizar(String valor) {
        return valor == null ? "" : valor.trim();
    }

    private static boolean valorValido(RevisaoFiscalCampo campo, String valor) {
        String normalizado = normalizarValor(campo, valor);
        // NCM must have 2 or 8 digits and CEST either 7 digits or nothing, so a blank XML CEST is
        // valid and XML is chosen. ORIGEM must be a single digit from 0 to 8, and the CFOP fields
        // never reach this check.
        return switch (campo) {
            case NCM -> normalizado.matches("(?:\\d{2}|\\d{8})");
            case CEST -> normalizado.isEmpty() || normalizado.matches("\\d{7}");
            case ORIGEM -> normalizado.matches("[0-8]");
            case CFOP_NOTA, CFOP_ENTRADA -> false;
        };
    }

    private static String normalizarValor(RevisaoFiscalCampo campo, String valor) {
        String normalizado = normalizar(valor);
        // Separators are stripped for the code fields, while ORIGEM is only trimmed, so "0 " is
        // valid but "0.1" is not.
        return switch (campo) {
            case NCM, CEST, CFOP_NOTA, CFOP_ENTRADA ->
                    normalizado.replaceAll("[.\\-/\\s]", "");
            case ORIGEM -> normalizado;
        };
    }
}
