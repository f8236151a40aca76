/*
 * Thin layer over BoletoLicensaDao: passes loads straight through and builds the optional filter
 * fragment that the DAO appends to its WHERE clause.
 */
package administrativo.boletolicenca.service;

import administrativo.boletolicenca.dao.BoletoLicensaDao;
import administrativo.boletolicenca.model.BoletoLicencaObjeto;

import java.util.List;

public class BoletoLicencaService {

    private final BoletoLicensaDao dao;

    public BoletoLicencaService() {
        this(new BoletoLicensaDao());
    }

    BoletoLicencaService(BoletoLicensaDao dao) {
        this.dao = dao;
    }

    public List<BoletoLicencaObjeto> carregarBoletos(String idSistema, String complemento) {
        return dao.carregarBoletos(idSistema, complemento);
    }

    public String montarComplementoFiltro(boolean somenteBoletosAbertos) {
        // true filters on pagostatus 0, the code getStatusPagamento labels NÃO PAGO; false leaves
        // the query unfiltered. The surrounding spaces keep the fragment apart from the SQL around
        // it.
        return somenteBoletosAbertos ? " AND pagostatus = 0 " : "";
    }
}
