/*
 * Passes each load and update call straight to one ConfiguracaoNFCeDao owned by the service, with
 * no extra checks. Errors therefore surface in the same way as in the DAO.
 */
package fiscal.nfe.configuracao.service;

import core.administrativo.model.DadosDaEmpresaObjeto;

import fiscal.nfe.configuracao.dao.ConfiguracaoNFCeDao;
import fiscal.nfe.configuracao.model.MaquinaObjeto;

public class ConfiguracaoNFCeService {

	private final ConfiguracaoNFCeDao dao = new ConfiguracaoNFCeDao();

	public DadosDaEmpresaObjeto carregarDadosEmpresa() {
		return dao.carregarDadosEmpresa();
	}

	public MaquinaObjeto carregarMaquina(int idMaquina) {
		return dao.carregarMaquina(idMaquina);
	}

	public void updateDadosEmpresa(DadosDaEmpresaObjeto obj) {
		dao.updateDadosEmpresa(obj);
	}

	public void updateMaquina(MaquinaObjeto obj) {
		dao.updateMaquina(obj);
	}
}
