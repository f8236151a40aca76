/*
 * Base class that authenticates on construction, then runs rotinaIfood every two seconds while the
 * shared credentials report an active token. Each pass builds an OrderService that forwards
 * interagir calls to the subclass's metodoInteragirComEventoIfood.
 */
package ifood.funcao;

import ifood.service.order.OrderService;

import java.sql.SQLException;
import java.text.ParseException;

public abstract class IniciarServico {
	
	private Credenciais credenciais;
	
	public IniciarServico() throws Exception {
		Autenticador autenticador = new Autenticador();
		this.credenciais = autenticador.getCredenciais();
		System.out.println(credenciais.isTokenAtivo());
		// The loop runs inside this constructor, so the abstract method is called before any
		// subclass field initializer or constructor body has run.
		while (credenciais.isTokenAtivo()) {
			rotinaIfood();
			Thread.sleep(2000);
		}
	}
	
	private void rotinaIfood() throws SQLException, ParseException, Exception {
		// A new OrderService is built on each pass, and its two mapping methods run in the order
		// shown.
		OrderService orderService = new OrderService(credenciais) {

            @Override
            public void interagir(InteragirComEvento evento) {
                IniciarServico.this.metodoInteragirComEventoIfood(evento);
            }
        };
        orderService.mapearEventosNaoPlc();
        orderService.mapearEventosComCodigoPLC();
	}
	
	public abstract void metodoInteragirComEventoIfood(InteragirComEvento evento);
	
	public Credenciais getCredenciais() {
        return this.credenciais;
    }

}
