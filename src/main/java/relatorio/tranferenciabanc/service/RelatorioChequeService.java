/*
 * Pass-through layer between callers and RelatorioChequeDao: each method forwards its arguments
 * unchanged and returns the DAO's result. The public constructor creates its own DAO, while the
 * package-private one lets same-package code supply a DAO.
 */
package relatorio.tranferenciabanc.service;

import java.util.List;

import relatorio.tranferenciabanc.dao.RelatorioChequeDao;
import relatorio.tranferenciabanc.model.RelatorioChequeObjeto;

public class RelatorioChequeService {

	private final RelatorioChequeDao dao;

	public RelatorioChequeService() {
		this(new RelatorioChequeDao());
	}

	RelatorioChequeService(RelatorioChequeDao dao) {
		this.dao = dao;
	}

	public List<String> carregarBanco() {
		return dao.carregarBanco();
	}

	/**
	 * The date strings and bank filter reach the DAO as given, so their format and meaning are
	 * decided there.
	 */
	public List<RelatorioChequeObjeto> carregarListaCheque(String dataInicial, String dataFinal, String filtroBanco) {
		return dao.carregarListaCheque(dataInicial, dataFinal, filtroBanco);
	}
}
