/*
 * Checks couriers before passing the list and save operations to EntregadorDAO. validar checks the
 * data to be saved: name, id, field lengths and plate format. validarSelecao checks only that a
 * courier was chosen and is active.
 */
package operacional.entrega.service;

import java.sql.SQLException;
import java.util.List;

import operacional.entrega.dao.EntregadorDAO;
import operacional.entrega.model.Entregador;

public class EntregadorService {

    private final EntregadorDAO dao;

    public EntregadorService() {
        this(new EntregadorDAO());
    }

    EntregadorService(EntregadorDAO dao) {
        this.dao = dao;
    }

    public List<Entregador> listar(String filtro) throws SQLException {
        // The filter is passed to the DAO unchecked.
        return dao.listar(filtro);
    }

    public Entregador salvar(Entregador e) throws SQLException {
        validar(e);
        return dao.salvar(e);
    }

    /**
     * A null id marks a new courier, and any id given must be positive. The plate is optional, but
     * when given it must be three capital letters, a digit, a letter or digit, then two digits, so
     * both ABC1234 and ABC1D23 match.
     */
    public static void validar(Entregador e) {
        if (e == null || e.nome().isBlank()) {
            throw new IllegalArgumentException("Informe o nome do entregador.");
        }
        if (e.id() != null && e.id() <= 0) {
            throw new IllegalArgumentException("Entregador inválido.");
        }
        if (e.nome().length() > 120 || e.telefone().length() > 30 || e.veiculo().length() > 100) {
            throw new IllegalArgumentException("Nome, telefone ou veículo excede o tamanho permitido.");
        }
        if (!e.placa().isBlank() && !e.placa().matches("[A-Z]{3}[0-9][A-Z0-9][0-9]{2}")) {
            throw new IllegalArgumentException("Informe uma placa válida, como ABC1234 ou ABC1D23.");
        }
    }

    /**
     * Only null and inactive couriers are refused; the data checks in validar are not repeated
     * here.
     */
    public static void validarSelecao(Entregador e) {
        if (e == null) throw new IllegalArgumentException("Selecione um entregador cadastrado.");
        if (!e.ativo()) {
            throw new IllegalArgumentException("Este entregador está inativo. Reative o cadastro para selecioná-lo.");
        }
    }
}
