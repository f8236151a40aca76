/*
 * Holds one displayed history row: transmission time, function, status label, employee, reference
 * period, raw return and hash. The DAO fills it from the database, and the two flags derive from
 * the status label and hash whether the row is still pending and can be looked up again.
 */
package lorlanex.historicoLorlanex.model;

import java.time.LocalDate;
import java.time.LocalDateTime;

public class LorlanexObject {
    private long idHistoricoLorlanex;
    private LocalDateTime dataTranmissao;
    private String funcao;
    private String status;
    private String funcionario;
    private LocalDate inicioRef;
    private LocalDate fimRef;
    private String retorno;
    private String hash;
    private String transporte;

    public long getIdHistoricoLorlanex() {
        return idHistoricoLorlanex;
    }

    public void setIdHistoricoLorlanex(long idHistoricoLorlanex) {
        this.idHistoricoLorlanex = idHistoricoLorlanex;
    }

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public String getTransporte() {
        return transporte;
    }

    public void setTransporte(String transporte) {
        this.transporte = transporte;
    }

    /**
     * Each of these labels is one aplicarOperacao can produce for a row that has no final ACEITO
     * or RECUSADO status.
     */
    public boolean isPendente() {
        return "AGUARDANDO VALIDAÇÃO".equals(status)
                || "RECEBIDO".equals(status)
                || "PROCESSANDO".equals(status)
                || "INDETERMINADO".equals(status);
    }

    /**
     * A pending row needs a non-blank hash before it can be looked up again. Without a hash this
     * returns false even while the row is pending.
     */
    public boolean isConsultavel() {
        return isPendente() && hash != null && !hash.isBlank();
    }

    public LocalDateTime getDataTranmissao() {
        return dataTranmissao;
    }

    public void setDataTranmissao(LocalDateTime dataTranmissao) {
        this.dataTranmissao = dataTranmissao;
    }

    public String getFuncao() {
        return funcao;
    }

    public void setFuncao(String funcao) {
        this.funcao = funcao;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getFuncionario() {
        return funcionario;
    }

    public void setFuncionario(String funcionario) {
        this.funcionario = funcionario;
    }

    public LocalDate getInicioRef() {
        return inicioRef;
    }

    public void setInicioRef(LocalDate inicioRef) {
        this.inicioRef = inicioRef;
    }

    public LocalDate getFimRef() {
        return fimRef;
    }

    public void setFimRef(LocalDate fimRef) {
        this.fimRef = fimRef;
    }

    public String getRetorno() {
        return retorno;
    }

    public void setRetorno(String retorno) {
        this.retorno = retorno;
    }
}
