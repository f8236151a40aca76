package lorlanex.inventarioLorlanex.service;

import java.time.LocalDate;
import java.util.Objects;

import lorlanex.cadastroLorlanex.model.FarmaceuticoLorlanexDados;
import lorlanex.core.DataLorlanex;
import lorlanex.inventarioLorlanex.dao.InventarioLorlanexDAO;
import lorlanex.inventarioLorlanex.model.InventarioLorlanexResult;
import lorlanex.service.ResultadoOperacaoLorlanex;

/**
 * Serviço do inventário LORLANEX.
 *
 * <p>Concentra a carga dos dados locais, o histórico de envios e o controle
 * da reserva de envios, delegando ao DAO.</p>
 */
public class InventarioLorlanexService {
    private final InventarioLorlanexDAO dao;

    public InventarioLorlanexService() {
        this(new InventarioLorlanexDAO());
    }

    /**
     * Package-private so a DAO can be passed in directly. The public constructor builds a default
     * DAO.
     */
    InventarioLorlanexService(InventarioLorlanexDAO dao) {
        this.dao = dao;
    }

    public InventarioLorlanexResult carregar() {
        return dao.carregar();
    }

    public void salvarHistorico(ResultadoOperacaoLorlanex resultado,
                                LocalDate dataReferencia,
                                FarmaceuticoLorlanexDados transmissor) throws Exception {
        dao.salvarHistoricoEnvio(resultado, dataReferencia, transmissor);
    }

    /**
     * Only today's closing may be reserved. A null date fails with NullPointerException, and any
     * date other than DataLorlanex.hoje() is rejected before the DAO is called. The boolean result
     * comes straight from the DAO.
     */
    public boolean reservarEnvio(String payloadHash,
                                 LocalDate dataReferencia,
                                 FarmaceuticoLorlanexDados transmissor,
                                 String justificativaReinicio) throws Exception {
        Objects.requireNonNull(dataReferencia, "Data de referencia obrigatoria");
        if (!DataLorlanex.hoje().equals(dataReferencia)) {
            throw new IllegalArgumentException("O inventario LORLANEX deve representar "
                    + "o fechamento do dia de hoje.");
        }
        return dao.reservarEnvio(payloadHash, dataReferencia, transmissor,
                justificativaReinicio);
    }

    public boolean exigeJustificativaReinicio() throws Exception {
        return dao.exigeJustificativaReinicio();
    }

    public void cancelarReserva(String payloadHash) throws Exception {
        dao.cancelarReserva(payloadHash);
    }

    public void marcarReservaIndeterminada(String payloadHash, String mensagem) throws Exception {
        dao.marcarReservaIndeterminada(payloadHash, mensagem);
    }
}
