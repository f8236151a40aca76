/*
 * Plain mutable holder whose four fields match the id_versao, versao, informacao and obs columns
 * that the token DAO reads from inf_versao. It applies no checks, so any int and any string, null
 * included, is stored exactly as given.
 */
package administrativo.model;

public class InfVersaoObjeto{

    private int idVersao, versao;
    private String informacao, obs;
    public int getIdVersao() {
        return idVersao;
    }
    public void setIdVersao(int idVersao) {
        this.idVersao = idVersao;
    }
    public int getVersao() {
        return versao;
    }
    public void setVersao(int versao) {
        this.versao = versao;
    }
    public String getInformacao() {
        return informacao;
    }
    public void setInformacao(String informacao) {
        this.informacao = informacao;
    }
    public String getObs() {
        return obs;
    }
    public void setObs(String obs) {
        this.obs = obs;
    }
    
}
