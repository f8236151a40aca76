/*
 * Stores an equipment record for a service order: id, type, brand, model, IMEI and senha. All are
 * strings assigned through setters, with no parsing or length checks.
 */
package fiscal.xml.os;

/**
 * Equipamento atendido na ordem de servico.
 */
public class EquipamentoObjeto {

    /**
     * idEquipamento is text, so a numeric id keeps leading zeros exactly as given, such as "007".
     */
    private String idEquipamento;
    private String tipoEquipamento;
    private String marcaEquipamento;
    private String modelo;
    private String imei;
    private String senha;

    public void setIdEquipamento(String idEquipamento) {
        this.idEquipamento = idEquipamento;
    }

    public void setTipoEquipamento(String tipoEquipamento) {
        this.tipoEquipamento = tipoEquipamento;
    }

    public void setMarcaEquipamento(String marcaEquipamento) {
        this.marcaEquipamento = marcaEquipamento;
    }

    public void setModelo(String modelo) {
        this.modelo = modelo;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public void setSenha(String senha) {
        this.senha = senha;
    }
}
