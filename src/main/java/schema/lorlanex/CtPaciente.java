/*
 * Maps a patient description to XML through JAXB field access: two required strings plus three
 * integer fields, in the listed order.
 */
package schema.lorlanex;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ct_paciente", propOrder = {
    "nome",
    "idade",
    "unidadeIdade",
    "sexo",
    "cid"
})
public class CtPaciente {

    @XmlElement(required = true)
    protected String nome;
    // The int fields carry no @XmlElement, but as primitives they can never be null, so JAXB
    // writes them every time. An element missing on unmarshal leaves the default 0, which cannot
    // be told apart from an explicit 0.
    protected int idade;
    protected int unidadeIdade;
    protected int sexo;
    @XmlElement(required = true)
    protected String cid;

    public String getNome() {
        return nome;
    }

    public void setNome(String value) {
        this.nome = value;
    }

    public int getIdade() {
        return idade;
    }

    public void setIdade(int value) {
        this.idade = value;
    }

    public int getUnidadeIdade() {
        return unidadeIdade;
    }

    public void setUnidadeIdade(int value) {
        this.unidadeIdade = value;
    }

    public int getSexo() {
        return sexo;
    }

    public void setSexo(int value) {
        this.sexo = value;
    }

    public String getCid() {
        return cid;
    }

    public void setCid(String value) {
        this.cid = value;
    }

}
