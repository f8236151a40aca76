/*
 * Nested model in which the top-level message and every validation's message share Mensagem, a
 * title and subtitle pair. Any of these is null when its key is absent from the JSON.
 */
package ifood.classes;

import java.util.List;

/**
 * Status of a merchant operation, read with Gson by field name: its own message and the
 * validations (connection, opening hours...) each with a message.
 */
public class Status {

    private Mensagem message;
    private List<Validacao> validations;

    public Mensagem getMessage() {
        return message;
    }

    public List<Validacao> getValidations() {
        return validations;
    }

    /**
     * One named check, identified by id, with its own message.
     */
    public static class Validacao {

        private String id;
        private Mensagem message;

        public String getId() {
            return id;
        }

        public Mensagem getMessage() {
            return message;
        }
    }

    public static class Mensagem {

        private String title, subtitle;

        public String getTitle() {
            return title;
        }

        public String getSubtitle() {
            return subtitle;
        }
    }
}
