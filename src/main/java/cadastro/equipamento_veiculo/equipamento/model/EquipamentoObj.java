/*
 * Plain bean for one equipment of a customer. tipo and marca hold display text rather than keys,
 * and every field, including the identifier, is a String.
 */
package cadastro.equipamento_veiculo.equipamento.model;

/**
 * Equipamento de um cliente (tbl_equipamento), com a descrição do tipo e o nome da marca.
 */
public class EquipamentoObj {
    /**
     * Because the identifier is a String, compare it with equals rather than ==; it is null until
     * setIdEquipamento is called.
     */
    private String idEquipamento;
    private String tipo;
    private String marca;
    private String modelo;
    private String imei;
    private String senha;

    public String getIdEquipamento() {
        return idEquipamento;
    }

    public void setIdEquipamento(String idEquipamento) {
        this.idEquipamento = idEquipamento;
    }

    public String getTipo() {
        return tipo;
    }

    public void setTipo(String tipo) {
        this.tipo = tipo;
    }

    public String getMarca() {
        return marca;
    }

    public void setMarca(String marca) {
        this.marca = marca;
    }

    public String getModelo() {
        return modelo;
    }

    public void setModelo(String modelo) {
        this.modelo = modelo;
    }

    public String getImei() {
        return imei;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public String getSenha() {
        return senha;
    }

    public void setSenha(String senha) {
        this.senha = senha;
    }
}
