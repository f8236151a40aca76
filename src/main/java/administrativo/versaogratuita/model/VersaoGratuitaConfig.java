/*
 * Jackson-bound free-version configuration holding the gratis flag, a version number,
 * advertisement settings, company data and an optional system status.
 */
package administrativo.versaogratuita.model;

public class VersaoGratuitaConfig {

    private PropagandaGratuita propaganda;
    private boolean gratis;
    private int versao;
    /**
     * Boxed so that a missing status stays null, which periodoTeste treats differently from any
     * number.
     */
    private Integer statusSistema;
    private DadosEmpresaGratuita dadosEmpresa;

    public PropagandaGratuita getPropaganda() { return propaganda; }
    public void setPropaganda(PropagandaGratuita propaganda) { this.propaganda = propaganda; }
    public boolean isGratis() { return gratis; }
    public Integer getStatusSistema() { return statusSistema; }
    public void setStatusSistema(Integer statusSistema) { this.statusSistema = statusSistema; }

    /**
     * Status 1 or 3 returns false and status 2 returns true; null or any other value defers to
     * testeLocal, so status 5 with testeLocal true gives true.
     */
    public boolean periodoTeste(boolean testeLocal) {
        if (Integer.valueOf(1).equals(statusSistema) || Integer.valueOf(3).equals(statusSistema)) {
            return false;
        }
        if (Integer.valueOf(2).equals(statusSistema)) {
            return true;
        }
        return testeLocal;
    }
    public void setGratis(boolean gratis) { this.gratis = gratis; }
    public int getVersao() { return versao; }
    public void setVersao(int versao) { this.versao = versao; }
    public DadosEmpresaGratuita getDadosEmpresa() { return dadosEmpresa; }
    public void setDadosEmpresa(DadosEmpresaGratuita dadosEmpresa) { this.dadosEmpresa = dadosEmpresa; }
}
