/*
 * Binds the root element mensagemRetornoLORLANEX, which holds only a repeated list of CtRetorno
 * entries. @XmlRootElement lets it be marshalled directly, and its getter creates the list on
 * first use.
 */
package schema.lorlanex;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"retorno"})
@XmlRootElement(name = "mensagemRetornoLORLANEX")
public class MensagemRetornoLORLANEX {

    protected List<CtRetorno> retorno;

    public List<CtRetorno> getRetorno() {
        if (retorno == null) {
            retorno = new ArrayList<CtRetorno>();
        }
        return this.retorno;
    }

}
