/*
 * Runs one of three fixed commands through LoginDao and returns a message for display: adding a
 * machine, removing a machine, or reading the system version before login. Any other command word
 * throws IllegalArgumentException. The package-private constructor lets another LoginDao be
 * supplied.
 */
package main.service;

import main.dao.LoginDao;

public final class ComandosTerminalInicializacaoService {

    private final LoginDao dao;

    public ComandosTerminalInicializacaoService() {
        this(new LoginDao());
    }

    ComandosTerminalInicializacaoService(LoginDao dao) {
        this.dao = dao;
    }

    public String executar(String comando) throws Exception {
        return switch (comando) {
            case "addmaquina" -> "Máquina " + dao.addmaquina() + " adicionada.";
            case "delmaquina" -> {
                int terminal = dao.delmaquina();
                // A result of 1 from delmaquina means no machine was removed, because terminal 1
                // is kept.
                yield terminal == 1
                        ? "Nenhuma máquina removida. O terminal 1 é preservado."
                        : "Máquina " + terminal + " excluída.";
            }
            case "versaosistema" -> dao.versaosistemaAntesDoLogin();
            default -> throw new IllegalArgumentException("Comando não permitido nesta janela.");
        };
    }
}
