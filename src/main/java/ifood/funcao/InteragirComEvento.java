package ifood.funcao;

import ifood.model.order.Order;

/**
 * A classe InteragirComEvento representa um evento de interação com um pedido do iFood.
 * Esta classe contém informações sobre o evento do pedido, o ID do pedido, mensagens, a API,
 * e outros detalhes necessários para a interação com o evento.
 */
public class InteragirComEvento {
    /**
     * O tipo de evento do pedido foi definido para a variável de réplica correspondente na enumeração EventoPedido.
     */
    private EventoPedido eventoPedido;
    /**
     *A variável idPedidoIfood recebe o id do Pedido.
     */
    private String idPedidoIfood;
    /**
     * A Variável idPedidoIfoodDisplay recebe o ID de exibição.
     */
    private String idPedidoIfoodDisplay;
    /**
     * A Variável XML recebe o XML para resposta do evento.
     */
    private String xml;
    /**
     * Variavel recebe a mensagem que será retornada para a API.
     */
    private String mensagem;
    /**
     * Created in the constructor, so it is never null unless setRetornoParaAPI(null) is called. It
     * starts with confirmar false and cancellationCode null.
     */
    private RetornoParaAPI retornoParaAPI;
    /**
     * Stays null until setOrder is called; nothing here fills it.
     */
    private Order order;
    /**
     * Static, so every instance shares this one flag. It starts true, and each handled case in
     * StatusServico sets it back to true.
     */
    public static boolean statusAtualizacao = true;


    /**
     * Construtor padrão
     */
    public InteragirComEvento(){
        // Each event gets its own RetornoParaAPI, so a handler that changes nothing leaves
        // confirmar false and cancellationCode null.
        this.retornoParaAPI = new RetornoParaAPI();
    }

    public RetornoParaAPI getRetornoParaAPI() {
        return retornoParaAPI;
    }

    /**
     * Método responsável por receber o tipo de evento de pedido.
     * @param eventoPedido define o tipo de evento de pedido existente na enum
     */
    public void setEventoPedido(EventoPedido eventoPedido) {
        this.eventoPedido = eventoPedido;
    }
    /**
     * Método responsável por retornar o tipo de evento de pedido
     * @return o tipo de evento já setado na enum para o método switch
     */
    public EventoPedido getEventoPedido() {
        return eventoPedido;
    }

    /**
     *Obtém o ID do pedido no iFood.
     *
     * @return O ID do pedido no iFood.
     */
    public String getIdPedidoIfood() {
        return idPedidoIfood;
    }

    /**
     *Define o ID do pedido no iFood.
     *
     * @param idPedidoIfood O ID do pedido no iFood a ser definido.
     */
    public void setIdPedidoIfood(String idPedidoIfood) {
        this.idPedidoIfood = idPedidoIfood;
    }

    /**
     *Obtém o ID de exibição do pedido no iFood.
     *
     * @return O ID de exibição do pedido no iFood.
     */
    public String getIdPedidoIfoodDisplay() {
        return idPedidoIfoodDisplay;
    }

    /**
     *Define o ID de exibição do pedido no iFood.
     *
     * @param idPedidoIfoodDisplay O ID de exibição do pedido no iFood a ser definido.
     */
    public void setIdPedidoIfoodDisplay(String idPedidoIfoodDisplay) {
        this.idPedidoIfoodDisplay = idPedidoIfoodDisplay;
    }

    /**
     * Método para definir o XML de resposta para o evento.
     *
     * @param xml O XML de resposta para o evento.
     */
    public void setXml(String xml) {
        this.xml = xml;
    }
    /**
     * Método para obter o XML de resposta para o evento.
     *
     * @return O XML de resposta para o evento.
     */
    public String getXml(){
        return xml;
    }

    /**
     * metodo que retorna a mensagem para a api.
     * @return a mensagem para a api
     */
    public String getMensagem() {
        return mensagem;
    }

    /**
     * metodo que define a mensagem que sera retornada para a api.
     * @param mensagem a mensagem para a api
     */
    public void setMensagem(String mensagem) {
        this.mensagem = mensagem;
    }

    /**
     * Método que irá sobrescrever a resposta padrão para a api, Ex:quando não quiser confirmar o pedido.
     * @param retornoParaAPI a nova resposta para a api
     */
    public void setRetornoParaAPI(RetornoParaAPI retornoParaAPI) {
        // This replaces the whole default object. Passing null makes getRetornoParaAPI return
        // null, and toString then prints "null" for it.
        this.retornoParaAPI = retornoParaAPI;
    }


    public Order getOrder() {
        return order;
    }

    public void setOrder(Order order) {
        this.order = order;
    }


    @Override
    public String toString() {
        // The order is left out of this text. retornoParaAPI adds its own lines, indented one
        // level deeper.
        return "InteragirComEvento: " +
                "\n    eventoPedido: " + eventoPedido +
                "\n    idPedidoIfood='" + idPedidoIfood +
                "\n    idPedidoIfoodDisplay='" + idPedidoIfoodDisplay +
                "\n    xml='" + xml +
                "\n    mensagem='" + mensagem +
                "\n    retornoParaAPI=" + retornoParaAPI;
    }
}
