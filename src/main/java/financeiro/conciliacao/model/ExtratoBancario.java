/*
 * Models one bank statement movement as mutable fields with accessors. consultar fills it from the
 * database, and the grouping rules read it. A new instance starts with origem MANUAL, status
 * NAO_CONCILIADO and taxa zero; every other field keeps its Java default until set. The status
 * decides whether getTaxa and getValorLiquido expose anything: only CONCILIADO_MAE and CONCILIADO
 * do.
 */
package financeiro.conciliacao.model;

import java.math.BigDecimal;
import java.time.LocalDate;

public class ExtratoBancario {
    /**
     * Defaults to MANUAL. consultar overwrites it with the stored origem column.
     */
    String origem = "MANUAL";
    
    public String getOrigem() {
        return origem;
    }

    public void setOrigem(String origem) {
        this.origem = origem;
    }

    public ExtratoBancario(){
        
    }
    String banco;
    LocalDate data;
    String descricao;
    BigDecimal valor;
    String tipo;
    int idBanco;
    int idRegistro;
    /**
     * Because of this default, a freshly built instance passes the status check in
     * motivoIndisponibilidade.
     */
    StatusConciliacaoBancaria status = StatusConciliacaoBancaria.NAO_CONCILIADO;
    /**
     * Filled from an SQL array column by consultar, only in the id_despesa branch; otherwise it
     * stays null.
     */
    Integer[] id_despesa;
    int id_transferencia;
    int id_mae;
    boolean mae;
    /**
     * Filled from the id_mov array column only when consultar takes the id_mov branch.
     */
    Integer[] id_mov;
    int pai;
    BigDecimal taxa = BigDecimal.ZERO;

    /**
     * The net value is valor minus taxa, e.g. 100.00 with taxa 2.50 gives 97.50. For any other
     * status it returns null, even if a taxa was set.
     */
    public BigDecimal getValorLiquido(){
        if(status == StatusConciliacaoBancaria.CONCILIADO_MAE || status == StatusConciliacaoBancaria.CONCILIADO){
            return valor.subtract(taxa);
        }else{
            return null;
        }
    }
    public boolean isMae() {
        return mae;
    }

    public void setMae(boolean mae) {
        this.mae = mae;
    }

    public int getId_mae() {
        return id_mae;
    }

    public void setId_mae(int id_mae) {
        this.id_mae = id_mae;
    }

    public int getId_transferencia() {
        return id_transferencia;
    }

    public void setId_transferencia(int id_transferencia) {
        this.id_transferencia = id_transferencia;
    }

    public StatusConciliacaoBancaria getStatus() {
        return status;
    }

    public void setStatus(StatusConciliacaoBancaria status) {
        this.status = status;
    }

    public Integer[] getId_despesa() {
        return id_despesa;
    }

    public void setId_despesa(Integer[] id_despesa) {
        this.id_despesa = id_despesa;
    }

    public int getIdBanco() {
        return idBanco;
    }

    public void setIdBanco(int idBanco) {
        this.idBanco = idBanco;
    }

    public String getBanco() {
        return banco;
    }

    public void setBanco(String banco) {
        this.banco = banco;
    }

    public LocalDate getData() {
        return data;
    }

    public void setData(LocalDate data) {
        this.data = data;
    }

    public String getTipo() {
        return tipo;
    }

    public void setTipo(String tipo) {
        this.tipo = tipo;
    }

    public int getIdRegistro() {
        return idRegistro;
    }

    public void setIdRegistro(int idTransacao) {
        this.idRegistro = idTransacao;
    }

    public BigDecimal getValor() {
        return valor;
    }

    public void setValor(BigDecimal valor) {
        this.valor = valor;
    }

    public String getDescricao() {
        return descricao;
    }

    public void setDescricao(String descricao) {
        this.descricao = descricao;
    }
    public Integer[] getId_mov() {
        return id_mov;
    }

    public void setId_mov(Integer[] id_mov) {
        this.id_mov = id_mov;
    }

    public int getPai() {
        return pai;
    }

    public void setPai(int pai) {
        this.pai = pai;
    }

    /**
     * Returns the stored fee only for the two conciliated statuses and null otherwise. setTaxa
     * still keeps the value, so it appears once the status changes.
     */
    public BigDecimal getTaxa() {
        if(status == StatusConciliacaoBancaria.CONCILIADO_MAE || status == StatusConciliacaoBancaria.CONCILIADO){
            return taxa;
        }else{
            return null;
        }
    }

    public void setTaxa(BigDecimal taxa) {
        this.taxa = taxa;
    }

    /**
     * consultar assigns these statuses from a row's link columns. The grouping messages treat the
     * _MAE values as group records and CONCILIADO_FILHO as a member of one.
     */
    public enum StatusConciliacaoBancaria{
        NAO_CONCILIADO,
        NAO_CONCILIADO_MAE,
        CONCILIADO_FILHO,
        CONCILIADO_MAE,
        CONCILIADO,
        TRANSFERENCIA_ENTRE_CONTA
    }
}
