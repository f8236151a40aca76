/*
 * Loads the issuing company's registration data from the database into one mutable object for
 * building NF-e/NFC-e documents. Either constructor runs carregar, which reads the first row of
 * tbl_dadosdaempresa, turns blank or too-short values into null, and copies the company's UF and
 * municipality into the two extra address groups. It then loads the list of authorized accountant
 * documents. The R- and E-suffixed fields are only filled through setters, and zerarEntrega
 * empties them again.
 */
package fiscal.nfe;

import norvotor.ui.metodos.FabioUtil;

import conexao.ConexaoBD;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class ListDadosEmitente {

    /**
     * This flag and the R-suffixed fields below form one optional address group; the E-suffixed
     * group after entrega is built the same way. Only their UF and municipality are set by
     * carregar.
     */
    private boolean retirada;

    private String CNPJR = "";

    private String logadouroR = "";

    private String numeroR = "";

    private String complementoR = "";

    private String bairroR = "";

    private String UFR = "";

    private String municipioR = "";

    private String CEPR = "";

    private boolean entrega;

    private String CNPJE = "";

    private String logadouroE = "";

    private String numeroE = "";

    private String complementoE = "";

    private String bairroE = "";

    private String UFE = "";

    private String municipioE = "";

    private String CEPE = "";

    private String cnpj;

    private String razaoSocial;

    private String fantasia;

    private String IE;

    private String IEST;

    private String IM;

    private String CNAE;

    private String regimeTributario;

    private String logradouro;

    private String numero;

    private String complemento;

    private String bairro;

    private String cep;

    private String pais;

    private String uf;

    private String municipio;

    private String fone1;
    private String fone2;

    private String site;
    private String email;
    private String CRT;

    private String codUF;

    private String cnpjContador;
    /**
     * This list is kept in step with cnpjContador: carregarDocumentosContadores falls back to it,
     * and setCnpjContador replaces the whole list with it.
     */
    private List<String> documentosContadores = new ArrayList<>();

    private String IdToken;

    private String CSC;

    /**
     * Set to 15 in carregar and has no setter, so it stays 15 for every instance.
     */
    private int tempo;

    /**
     * Clears the CEP, street, number, complement, district and CNPJ of both address groups. It
     * leaves their UF and municipality, which hold the company's values copied in carregar, and it
     * leaves the entrega and retirada flags unchanged.
     */
    public void zerarEntrega() {
        this.CEPE = "";
        this.bairroE = "";
        this.complementoE = "";
        this.numeroE = "";
        this.logadouroE = "";
        this.CNPJE = "";

        this.CEPR = "";
        this.bairroR = "";
        this.complementoR = "";
        this.numeroR = "";
        this.logadouroR = "";
        this.CNPJR = "";
    }

    public String getFone1() {
        return fone1;
    }

    public void setFone1(String fone1) {
        this.fone1 = fone1;
    }

    public String getFone2() {
        return fone2;
    }

    public void setFone2(String fone2) {
        this.fone2 = fone2;
    }

    public String getSite() {
        return site;
    }

    public void setSite(String site) {
        this.site = site;
    }

    /**
     * Opens its own connection through ConexaoBD and closes it through try-with-resources once
     * loading ends. Any failure is rethrown as a plain Exception that carries only the message, so
     * the original exception type and cause are lost.
     */
    public ListDadosEmitente() throws Exception {
        try (var cx = new ConexaoBD().conexao_2) {
            carregar(cx);
        } catch (Exception e) {
            throw new Exception(e.getMessage());
        }

    }

    /**
     * Must run before any getter is used, since the object holds nothing until this method fills
     * it. The statement and result set are closed by hand after reading, and the accountant list
     * is loaded only after that.
     */
    private void carregar(Connection cx) throws SQLException {
        PreparedStatement ps;
        // The scalar subquery adds the IBGE UF code that matches the company's uf. LIMIT 1 keeps
        // it to one value even if inf_ibge holds the same uf more than once. The value is read
        // back into codUF further down.
        ps = cx.prepareStatement("select * , (select iduf from inf_ibge where inf_ibge.uf = tbl_dadosdaempresa.uf limit 1) from tbl_dadosdaempresa");
        ResultSet rs = ps.executeQuery();

        // Only the first row is read, and any further rows are ignored.
        rs.next();

        this.cnpjContador = rs.getString("cpf");
        this.cnpj = rs.getString("cnpj");
        this.razaoSocial = FabioUtil.textoSimples(rs.getString("razaosocial"));
        this.fantasia = FabioUtil.textoSimples(rs.getString("fantasia"));
        // A fantasia shorter than 2 characters, such as "" or "X", becomes null.
        if(this.fantasia.length() < 2)this.fantasia = null;
        
        this.IE = rs.getString("ie");
        this.IM = rs.getString("im");
        if(this.IM != null){
            this.IM = FabioUtil.soNumeros(this.IM);
            // A value with nothing left after soNumeros becomes null instead of an empty string.
            if(this.IM.length() == 0)this.IM = null;
        }
        this.CNAE = rs.getString("cnae");
        
        if(this.CNAE != null){
            this.CNAE = FabioUtil.soNumeros(this.CNAE);
            // A CNAE of fewer than 5 characters after soNumeros, for example "1234", is dropped to
            // null.
            if(this.CNAE.length() < 5)this.CNAE = null;
        }

        this.logradouro = FabioUtil.textoSimples(rs.getString("endereco"));
        this.email = FabioUtil.textoSimples(rs.getString("email"));
        this.numero = FabioUtil.textoSimples(rs.getString("numero"));
        this.complemento = FabioUtil.textoSimples(rs.getString("complemento"));
        // An empty complement becomes null, while an empty number or district is kept as "".
        if(this.complemento.length() == 0)this.complemento = null;
        
        this.bairro = FabioUtil.textoSimples(rs.getString("bairro"));
        this.cep = FabioUtil.soNumeros(rs.getString("cep"));
        this.pais = "BRASIL";
        this.uf = rs.getString("uf");

        // Both address groups start with the company's UF and, below, its municipality. The
        // setters can replace them later.
        this.UFR = this.uf;
        this.UFE = this.uf;

        this.municipio = rs.getString("cidade");
        this.municipioR = this.municipio;
        this.municipioE = this.municipio;
        String[] telefones = lerTelefones(rs);
        this.fone1 = telefones[0];
        this.fone2 = telefones[1];
        this.site = rs.getString("site");
        // CRT da NF-e: tributação cadastrada + 1
        this.CRT = (1 + rs.getInt("tributacao")) + "";

        this.IdToken = rs.getString("idtoken");
        this.CSC = rs.getString("csc");
        this.tempo = 15;

        this.codUF = rs.getString("iduf");

        rs.close();
        ps.close();

        carregarDocumentosContadores(cx);

    }

    /**
     * Returns an array of exactly two entries, for tel1 and tel2. Either entry can be null.
     */
    static String[] lerTelefones(ResultSet rs) throws SQLException {
        return new String[]{
            telefoneValido(rs.getString("tel1")),
            telefoneValido(rs.getString("tel2"))
        };
    }

    private static String telefoneValido(String telefone) {
        String somenteNumeros = FabioUtil.soNumeros(telefone);
        // Keeps the soNumeros result only if it has at least 7 characters. "1234567" is kept,
        // while "123456" or a null result gives null.
        return somenteNumeros != null && somenteNumeros.length() >= 7 ? somenteNumeros : null;
    }

    /**
     * Creates a new list on each call, so entries never pile up across reloads. Rows keep the
     * order of the ordem column, and id_contador_autorizado_xml breaks ties.
     */
    private void carregarDocumentosContadores(Connection cx) {
        this.documentosContadores = new ArrayList<>();
        String sql = "SELECT documento FROM tbl_contador_autorizado_xml "
                + "ORDER BY ordem, id_contador_autorizado_xml";
        try (PreparedStatement ps = cx.prepareStatement(sql);
                ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                this.documentosContadores.add(rs.getString("documento"));
            }
        } catch (SQLException e) {
            // A SQL failure is only logged to stderr. Loading continues with whatever rows were
            // read before the error.
            System.err.println("Erro ao carregar contadores autorizados no XML " + e.getMessage());
        }

        // Falls back to the single document from the company row's cpf column only when the table
        // gave no rows. A blank or null value leaves the list empty.
        if (this.documentosContadores.isEmpty() && cnpjContador != null && !cnpjContador.isBlank()) {
            this.documentosContadores.add(cnpjContador);
        }
    }

    /**
     * Uses the caller's connection and does not close it, so the caller keeps ownership.
     * SQLException reaches the caller unchanged.
     */
    public ListDadosEmitente(Connection cx) throws SQLException {
        carregar(cx);

    }

    public String getLogradouro() {
        return logradouro;
    }

    public void setLogradouro(String logradouro) {
        this.logradouro = logradouro;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public int getTempo() {
        return tempo;
    }

    public String getCnpjContador() {
        return cnpjContador;
    }

    public void setCnpjContador(String cnpjContador) {
        this.cnpjContador = cnpjContador;
        // Replaces any list loaded from tbl_contador_autorizado_xml. A null or blank value gives
        // an empty list, and any other value gives a one-item list.
        this.documentosContadores = cnpjContador == null || cnpjContador.isBlank() ? new ArrayList<>() : new ArrayList<>(List.of(cnpjContador));
    }

    public List<String> getDocumentosContadores() {
        // Returns an unmodifiable copy, so callers can't change the stored list through it.
        return List.copyOf(documentosContadores);
    }

    public boolean isRetirada() {
        return retirada;
    }

    public void setRetirada(boolean retirada) {
        this.retirada = retirada;
    }

    public String getLogadouroR() {
        return logadouroR;
    }

    public void setLogadouroR(String logadouroR) {
        this.logadouroR = logadouroR;
    }

    public String getNumeroR() {
        return numeroR;
    }

    public void setNumeroR(String numeroR) {
        this.numeroR = numeroR;
    }

    public String getCRT() {
        return CRT;
    }

    public String getComplementoR() {
        return complementoR;
    }

    public void setComplementoR(String complementoR) {
        this.complementoR = complementoR;
    }

    public String getBairroR() {
        return bairroR;
    }

    public void setBairroR(String bairroR) {
        this.bairroR = bairroR;
    }

    public String getUFR() {
        return UFR;
    }

    public void setUFR(String UFR) {
        this.UFR = UFR;
    }

    public String getMunicipioR() {
        return municipioR;
    }

    public void setMunicipioR(String municipioR) {
        this.municipioR = municipioR;
    }

    public String getCEPR() {
        return CEPR;
    }

    public void setCEPR(String CEPR) {
        this.CEPR = CEPR;
    }

    public boolean isEntrega() {
        return entrega;
    }

    public void setEntrega(boolean entrega) {
        this.entrega = entrega;
    }

    public String getLogadouroE() {
        return logadouroE;
    }

    public void setLogadouroE(String logadouroE) {
        this.logadouroE = logadouroE;
    }

    public String getNumeroE() {
        return numeroE;
    }

    public void setNumeroE(String numeroE) {
        this.numeroE = numeroE;
    }

    public String getComplementoE() {
        return complementoE;
    }

    public void setComplementoE(String complementoE) {
        this.complementoE = complementoE;
    }

    public String getBairroE() {
        return bairroE;
    }

    public void setBairroE(String bairroE) {
        this.bairroE = bairroE;
    }

    public String getUFE() {
        return UFE;
    }

    public void setUFE(String UFE) {
        this.UFE = UFE;
    }

    public String getMunicipioE() {
        return municipioE;
    }

    public void setMunicipioE(String municipioE) {
        this.municipioE = municipioE;
    }

    public String getCEPE() {
        return CEPE;
    }

    public void setCEPE(String CEPE) {
        this.CEPE = CEPE;
    }

    
    
    public String getCnpj() {
        return cnpj;
    }

    public String getRazaoSocial() {
        return razaoSocial;
    }

    public String getFantasia() {
        return fantasia;
    }

    public String getIE() {
        return IE;
    }

    public String getIEST() {
        return IEST;
    }

    public String getIM() {
        return IM;
    }

    public String getCNAE() {
        return CNAE;
    }

    public String getRegimeTributario() {
        return regimeTributario;
    }

    public String getLogadouro() {
        return logradouro;
    }

    public String getNumero() {
        return numero;
    }

    public String getComplemento() {
        return complemento;
    }

    public String getBairro() {
        return bairro;
    }

    public String getCep() {
        return cep;
    }

    public String getPais() {
        return pais;
    }

    public String getUf() {
        return uf;
    }

    public String getMunicipio() {
        return municipio;
    }

    public String getCNPJR() {
        return CNPJR;
    }

    public void setCNPJR(String CNPJR) {
        this.CNPJR = CNPJR;
    }

    public String getCNPJE() {
        return CNPJE;
    }

    public void setCNPJE(String CNPJE) {
        this.CNPJE = CNPJE;
    }

    public String getIdToken() {
        return IdToken;
    }

    public void setIdToken(String IdToken) {
        this.IdToken = IdToken;
    }

    public String getCSC() {
        return CSC;
    }

    public void setCSC(String CSC) {
        this.CSC = CSC;
    }

    public String getCodUF() {
        return codUF;
    }
    
    

}
