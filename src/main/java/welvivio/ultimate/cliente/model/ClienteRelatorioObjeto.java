/*
 * Jackson-mapped client or supplier record, with plain accessors for the raw fields and derived
 * getters that turn them into display text. Unknown JSON properties are ignored, so extra fields
 * in a response do not break mapping. Apart from getLojaDescricao, the derived getters never
 * return null: missing values become empty strings, zero or "Inativo", and unparsable dates fall
 * back to their raw text.
 */
package welvivio.ultimate.cliente.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import welvivio.ultimate.model.LojaDescricao;

/**
 * Cliente ou fornecedor de uma loja do grupo, como a API do Welvivio o devolve (os campos que o
 * outbox de clientes e de fornecedores envia). Um fornecedor é reconhecido por idFornecedorOrigem.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ClienteRelatorioObjeto {

    /**
     * DateTimeFormatter instances are immutable, so one static copy serves every object.
     */
    private static final DateTimeFormatter DATA = DateTimeFormatter.ofPattern("dd/MM/yyyy");
    private static final DateTimeFormatter DATA_HORA = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm");
    /**
     * NumberFormat is mutable and not synchronized, so this one instance is shared state across
     * threads. It formats with R$, dot thousands and comma decimals: 1234.5 becomes R$ 1.234,50.
     */
    private static final NumberFormat MOEDA = NumberFormat.getCurrencyInstance(new Locale("pt", "BR"));

    private Integer idClienteOrigem;
    private Integer idFornecedorOrigem;
    private String tipoPessoa;
    private String documento;
    private String nome;
    private String fantasia;
    /**
     * nascimento and criadoEm arrive as plain text and are parsed only inside the formatted
     * getters, so a malformed value never makes JSON mapping fail.
     */
    private String nascimento;
    private String ie;
    private String im;
    private String cep;
    private String logradouro;
    private String numero;
    private String complemento;
    private String bairro;
    private String cidade;
    private String uf;
    private String telefone1;
    private String telefone2;
    private String email;
    private String observacao;
    /**
     * A null limiteCredito is treated as zero only by getLimiteCreditoFormatado; the raw getter
     * still returns null.
     */
    private BigDecimal limiteCredito;
    /**
     * status is a boxed Integer: only 1 counts as active, and null or any other code shows
     * "Inativo".
     */
    private Integer status;
    private String nomeGrupo;
    private String nomeLoja;
    private String idSistema;
    private String criadoEm;

    public Integer getIdClienteOrigem() {
        return idClienteOrigem;
    }

    public void setIdClienteOrigem(Integer idClienteOrigem) {
        this.idClienteOrigem = idClienteOrigem;
    }

    public Integer getIdFornecedorOrigem() {
        return idFornecedorOrigem;
    }

    public void setIdFornecedorOrigem(Integer idFornecedorOrigem) {
        this.idFornecedorOrigem = idFornecedorOrigem;
    }

    public String getTipoPessoa() {
        return tipoPessoa;
    }

    public void setTipoPessoa(String tipoPessoa) {
        this.tipoPessoa = tipoPessoa;
    }

    public String getDocumento() {
        return documento;
    }

    public void setDocumento(String documento) {
        this.documento = documento;
    }

    public String getNome() {
        return nome;
    }

    public void setNome(String nome) {
        this.nome = nome;
    }

    public String getFantasia() {
        return fantasia;
    }

    public void setFantasia(String fantasia) {
        this.fantasia = fantasia;
    }

    public String getNascimento() {
        return nascimento;
    }

    public void setNascimento(String nascimento) {
        this.nascimento = nascimento;
    }

    public String getIe() {
        return ie;
    }

    public void setIe(String ie) {
        this.ie = ie;
    }

    public String getIm() {
        return im;
    }

    public void setIm(String im) {
        this.im = im;
    }

    public String getCep() {
        return cep;
    }

    public void setCep(String cep) {
        this.cep = cep;
    }

    public String getLogradouro() {
        return logradouro;
    }

    public void setLogradouro(String logradouro) {
        this.logradouro = logradouro;
    }

    public String getNumero() {
        return numero;
    }

    public void setNumero(String numero) {
        this.numero = numero;
    }

    public String getComplemento() {
        return complemento;
    }

    public void setComplemento(String complemento) {
        this.complemento = complemento;
    }

    public String getBairro() {
        return bairro;
    }

    public void setBairro(String bairro) {
        this.bairro = bairro;
    }

    public String getCidade() {
        return cidade;
    }

    public void setCidade(String cidade) {
        this.cidade = cidade;
    }

    public String getUf() {
        return uf;
    }

    public void setUf(String uf) {
        this.uf = uf;
    }

    public String getTelefone1() {
        return telefone1;
    }

    public void setTelefone1(String telefone1) {
        this.telefone1 = telefone1;
    }

    public String getTelefone2() {
        return telefone2;
    }

    public void setTelefone2(String telefone2) {
        this.telefone2 = telefone2;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getObservacao() {
        return observacao;
    }

    public void setObservacao(String observacao) {
        this.observacao = observacao;
    }

    public BigDecimal getLimiteCredito() {
        return limiteCredito;
    }

    public void setLimiteCredito(BigDecimal limiteCredito) {
        this.limiteCredito = limiteCredito;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public String getNomeGrupo() {
        return nomeGrupo;
    }

    public void setNomeGrupo(String nomeGrupo) {
        this.nomeGrupo = nomeGrupo;
    }

    public String getNomeLoja() {
        return nomeLoja;
    }

    public void setNomeLoja(String nomeLoja) {
        this.nomeLoja = nomeLoja;
    }

    public String getIdSistema() {
        return idSistema;
    }

    public void setIdSistema(String idSistema) {
        this.idSistema = idSistema;
    }

    public String getCriadoEm() {
        return criadoEm;
    }

    public void setCriadoEm(String criadoEm) {
        this.criadoEm = criadoEm;
    }

    public boolean isFornecedor() {
        // Supplier status depends only on idFornecedorOrigem being non-null, whatever
        // idClienteOrigem holds.
        return idFornecedorOrigem != null;
    }

    public String getTipoPessoaDescricao() {
        // The supplier check comes first, so a supplier with tipoPessoa "PJ" still shows
        // "Fornecedor". PF and PJ match in any letter case, and any other code is returned as it
        // is.
        if (isFornecedor()) {
            return "Fornecedor";
        }
        if ("PF".equalsIgnoreCase(tipoPessoa)) {
            return "Pessoa física";
        }
        if ("PJ".equalsIgnoreCase(tipoPessoa)) {
            return "Pessoa jurídica";
        }
        return tipoPessoa == null ? "" : tipoPessoa;
    }

    /**
     * The trade name when there is one, else the name.
     */
    public String getNomeExibicao() {
        // A blank trade name such as "  " falls back to nome, and a null nome gives an empty
        // string.
        return fantasia != null && !fantasia.isBlank() ? fantasia : (nome == null ? "" : nome);
    }

    public String getCidadeUf() {
        String c = cidade == null ? "" : cidade.trim();
        String u = uf == null ? "" : uf.trim();
        // The slash appears only when both parts are present: "Recife" and "PE" give "Recife/PE",
        // while a blank uf gives just "Recife".
        return c.isEmpty() || u.isEmpty() ? c + u : c + "/" + u;
    }

    public String getStatusDescricao() {
        // Comparing through Integer.valueOf(1).equals avoids unboxing, so a null status yields
        // "Inativo" instead of a NullPointerException.
        return Integer.valueOf(1).equals(status) ? "Ativo" : "Inativo";
    }

    public String getLimiteCreditoFormatado() {
        return MOEDA.format(limiteCredito == null ? BigDecimal.ZERO : limiteCredito);
    }

    public String getLojaDescricao() {
        // A blank nomeLoja falls back to nomeGrupo; LojaDescricao.formatar then builds the final
        // text together with idSistema.
        return LojaDescricao.formatar(nomeLoja == null || nomeLoja.isBlank() ? nomeGrupo : nomeLoja, idSistema);
    }

    /**
     * Only the date part of the text is used; text that is not an ISO date is shown unchanged.
     */
    public String getNascimentoFormatado() {
        if (nascimento == null || nascimento.isBlank()) {
            return "";
        }
        try {
            // Text longer than ten characters, such as an ISO timestamp yyyy-MM-ddTHH:mm:ss, is
            // cut to its yyyy-MM-dd part before parsing and shown as dd/MM/yyyy.
            return LocalDate.parse(nascimento.length() > 10 ? nascimento.substring(0, 10) : nascimento).format(DATA);
        } catch (Exception ignored) {
            return nascimento;
        }
    }

    public String getCriadoEmFormatado() {
        if (criadoEm == null || criadoEm.isBlank()) {
            return "";
        }
        try {
            // LocalDateTime.parse expects ISO date-time text without an offset, shown here as
            // dd/MM/yyyy HH:mm. Text carrying an offset or zone fails to parse and is returned
            // unchanged.
            return LocalDateTime.parse(criadoEm).format(DATA_HORA);
        } catch (Exception ignored) {
            return criadoEm;
        }
    }
}
