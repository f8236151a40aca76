/*
 * Data holder for a system status report; Lombok writes the accessors except setLogAcesso, which
 * replaces null with an empty list.
 */
package administrativo.atualizacaoAgendada.objetos;

import lombok.Getter;
import lombok.Setter;

import java.util.ArrayList;
import java.util.List;

@Getter
@Setter
public class FeedbackObjeto {
    private String idsistema;
    private String versaosistema;
    private String validsistema;
    private String validcertificado;
    private boolean backup;
    private List<String> logAcesso = new ArrayList<>();

    /**
     * Keeps the empty-list default, so readers can iterate the log without null checks.
     */
    public void setLogAcesso(List<String> logAcesso) {
        this.logAcesso = logAcesso != null ? logAcesso : new ArrayList<>();
    }
}
