/*
 * Holds one record as plain mutable fields: a number, two date strings, an equipment object with
 * its own getter and setter, and single parts stored by the add methods. Each single-part add
 * replaces the earlier value. Servicos entries build up in a list in call order.
 */
package fiscal.xml.os;

import java.util.ArrayList;

public class OS {

    private String numero;
    private String dataEnt;
    private String datSai;
    private Emit emit;
    private Dest dest;
    private Execultar execultar;
    /**
     * The list is created once and only grows. Each addServicos call appends, so adding the same
     * item twice keeps both copies.
     */
    private final ArrayList<Servicos> servicos = new ArrayList<>();
    private Total total;
    private Veiculo veiculo;
    private EquipamentoObjeto equipamento;

    public void addVeiculo(Veiculo veiculo) {
        this.veiculo = veiculo;
    }

    public void addTotal(Total total) {
        this.total = total;
    }

    public void addServicos(Servicos servico) {
        servicos.add(servico);
    }

    public void addExecultar(Execultar execultar) {
        this.execultar = execultar;
    }

    public void addDest(Dest dest) {
        this.dest = dest;
    }

    public void addEmit(Emit emit) {
        this.emit = emit;
    }

    public String getNumero() {
        return numero;
    }

    public void setNumero(String numero) {
        this.numero = numero;
    }

    public String getDataEnt() {
        return dataEnt;
    }

    public void setDataEnt(String dataEnt) {
        this.dataEnt = dataEnt;
    }

    public String getDatSai() {
        return datSai;
    }

    public void setDatSai(String datSai) {
        this.datSai = datSai;
    }

    public EquipamentoObjeto getEquipamento() {
        return equipamento;
    }

    public void setEquipamento(EquipamentoObjeto equipamento) {
        this.equipamento = equipamento;
    }

}
