/*
 * Forwards UF lookup, listing of active prescribers, saving and inactivation to a
 * PrescritorLorlanexDAO without adding logic, so callers see the DAO's results and exceptions
 * unchanged.
 */
package lorlanex.prescritorLorlanex.service;

import java.util.List;

import lorlanex.prescritorLorlanex.dao.PrescritorLorlanexDAO;
import lorlanex.prescritorLorlanex.model.PrescritorLorlanexObj;

public class PrescritorLorlanexService {
	private final PrescritorLorlanexDAO dao;

	public PrescritorLorlanexService() {
		this(new PrescritorLorlanexDAO());
	}

	/**
	 * Package-private, so code in this package can pass in its own DAO instead of the default one.
	 */
	PrescritorLorlanexService(PrescritorLorlanexDAO dao) {
		this.dao = dao;
	}

	public String carregarUF() throws Exception {
		// Empty string when no company row exists.
		return dao.buscarUFEmpresa();
	}

	public List<PrescritorLorlanexObj> listarAtivos() throws Exception {
		return dao.listarAtivos();
	}

	public void salvar(PrescritorLorlanexObj obj) throws Exception {
		dao.salvar(obj);
	}

	public void inativar(long idPrescritor) throws Exception {
		dao.inativar(idPrescritor);
	}
}
