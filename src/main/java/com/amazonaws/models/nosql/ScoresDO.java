/*
 * Maps one item of a DynamoDB table to a plain Java bean that the AWS mobile DynamoDB mapper can
 * load and save. The mapper finds each table attribute through the annotated getter and writes
 * values back through the matching setter, so every getter/setter pair must stay together with the
 * same property name. The item is keyed by userId and email together, and every other property is
 * a numeric value stored under its own attribute name. No state is shared and no call order is
 * needed beyond setting both key properties before a save or load.
 */
package com.amazonaws.models.nosql;

import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBAttribute;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBHashKey;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBRangeKey;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBTable;

/**
 * The table name is fixed by this annotation, so every mapper call on this class targets that one
 * table; changing the string points all reads and writes at a different table.
 */
@DynamoDBTable(tableName = "extradrive-mobilehub-1875029967-scores")
public class ScoresDO {
    /**
     * Backing field for the hash key; it stays null until setUserId is called or the mapper fills
     * it from a loaded item.
     */
    private String _userId;
    /**
     * Hash key of the composite primary key: an item is found by the pair userId plus email, so
     * two items may share a userId as long as their emails differ.
     */
    @DynamoDBHashKey(attributeName = "userId")
    @DynamoDBAttribute(attributeName = "userId")
    public String getUserId() {
        return _userId;
    }

    /**
     * The mapper calls this setter when it loads an item, so its name and parameter type must keep
     * matching the getter above.
     */
    public void setUserId(final String _userId) {
        this._userId = _userId;
    }
    /**
     * Backing field for the range key; together with _userId it must be non-null before the bean
     * can be saved or used as a load key.
     */
    private String _email;
    /**
     * Range key: saving a bean with the same userId but a different email creates a separate item
     * rather than overwriting the first.
     */
    @DynamoDBRangeKey(attributeName = "email")
    @DynamoDBAttribute(attributeName = "email")
    public String getEmail() {
        return _email;
    }

    public void setEmail(final String _email) {
        this._email = _email;
    }
    /**
     * Each Double property is boxed, so it can hold null to mean the attribute was never set,
     * which a primitive double could not express.
     */
    private Double _co2Compense;
    @DynamoDBAttribute(attributeName = "co2Compense")
    public Double getCo2Compense() {
        return _co2Compense;
    }

    /**
     * Plain assignment with no range check; any Double, including null, negative or NaN, is stored
     * as given.
     */
    public void setCo2Compense(final Double _co2Compense) {
        this._co2Compense = _co2Compense;
    }
    private Double _co2Semaine;
    @DynamoDBAttribute(attributeName = "co2Semaine")
    public Double getCo2Semaine() {
        return _co2Semaine;
    }

    public void setCo2Semaine(final Double _co2Semaine) {
        this._co2Semaine = _co2Semaine;
    }
    private Double _co2SemaineDerniere;
    @DynamoDBAttribute(attributeName = "co2SemaineDerniere")
    public Double getCo2SemaineDerniere() {
        return _co2SemaineDerniere;
    }

    public void setCo2SemaineDerniere(final Double _co2SemaineDerniere) {
        this._co2SemaineDerniere = _co2SemaineDerniere;
    }
    /**
     * Like the other Double properties, no relation to the other co2 values is computed or
     * enforced here; callers must keep them consistent themselves.
     */
    private Double _co2SemaineMoyenne;
    @DynamoDBAttribute(attributeName = "co2SemaineMoyenne")
    public Double getCo2SemaineMoyenne() {
        return _co2SemaineMoyenne;
    }

    public void setCo2SemaineMoyenne(final Double _co2SemaineMoyenne) {
        this._co2SemaineMoyenne = _co2SemaineMoyenne;
    }
    private Double _co2Solde;
    @DynamoDBAttribute(attributeName = "co2Solde")
    public Double getCo2Solde() {
        return _co2Solde;
    }

    public void setCo2Solde(final Double _co2Solde) {
        this._co2Solde = _co2Solde;
    }
    private Double _distanceSemaine;
    @DynamoDBAttribute(attributeName = "distanceSemaine")
    public Double getDistanceSemaine() {
        return _distanceSemaine;
    }

    public void setDistanceSemaine(final Double _distanceSemaine) {
        this._distanceSemaine = _distanceSemaine;
    }
    private Double _distanceSemaineDerniere;
    @DynamoDBAttribute(attributeName = "distanceSemaineDerniere")
    public Double getDistanceSemaineDerniere() {
        return _distanceSemaineDerniere;
    }

    public void setDistanceSemaineDerniere(final Double _distanceSemaineDerniere) {
        this._distanceSemaineDerniere = _distanceSemaineDerniere;
    }
    private Double _distanceSemaineMoyenne;
    @DynamoDBAttribute(attributeName = "distanceSemaineMoyenne")
    public Double getDistanceSemaineMoyenne() {
        return _distanceSemaineMoyenne;
    }

    public void setDistanceSemaineMoyenne(final Double _distanceSemaineMoyenne) {
        this._distanceSemaineMoyenne = _distanceSemaineMoyenne;
    }
    private Double _ecoMoyenne;
    @DynamoDBAttribute(attributeName = "ecoMoyenne")
    public Double getEcoMoyenne() {
        return _ecoMoyenne;
    }

    public void setEcoMoyenne(final Double _ecoMoyenne) {
        this._ecoMoyenne = _ecoMoyenne;
    }
    private Double _ecoSemaine;
    @DynamoDBAttribute(attributeName = "ecoSemaine")
    public Double getEcoSemaine() {
        return _ecoSemaine;
    }

    public void setEcoSemaine(final Double _ecoSemaine) {
        this._ecoSemaine = _ecoSemaine;
    }
    private Double _ecoSemaineDerniere;
    @DynamoDBAttribute(attributeName = "ecoSemaineDerniere")
    public Double getEcoSemaineDerniere() {
        return _ecoSemaineDerniere;
    }

    public void setEcoSemaineDerniere(final Double _ecoSemaineDerniere) {
        this._ecoSemaineDerniere = _ecoSemaineDerniere;
    }
    /**
     * The attribute name matches the property name exactly, as for most properties here, so a
     * rename in Java must be mirrored in the attribute name or the mapper reads a different
     * column.
     */
    private Double _economique;
    @DynamoDBAttribute(attributeName = "economique")
    public Double getEconomique() {
        return _economique;
    }

    public void setEconomique(final Double _economique) {
        this._economique = _economique;
    }
    private Double _heureNuit;
    @DynamoDBAttribute(attributeName = "heureNuit")
    public Double getHeureNuit() {
        return _heureNuit;
    }

    public void setHeureNuit(final Double _heureNuit) {
        this._heureNuit = _heureNuit;
    }
    private Double _heureSemaine;
    @DynamoDBAttribute(attributeName = "heureSemaine")
    public Double getHeureSemaine() {
        return _heureSemaine;
    }

    public void setHeureSemaine(final Double _heureSemaine) {
        this._heureSemaine = _heureSemaine;
    }
    private Double _heureSemaineDerniere;
    @DynamoDBAttribute(attributeName = "heureSemaineDerniere")
    public Double getHeureSemaineDerniere() {
        return _heureSemaineDerniere;
    }

    public void setHeureSemaineDerniere(final Double _heureSemaineDerniere) {
        this._heureSemaineDerniere = _heureSemaineDerniere;
    }
    private Double _heureSemaineMoyenne;
    @DynamoDBAttribute(attributeName = "heureSemaineMoyenne")
    public Double getHeureSemaineMoyenne() {
        return _heureSemaineMoyenne;
    }

    public void setHeureSemaineMoyenne(final Double _heureSemaineMoyenne) {
        this._heureSemaineMoyenne = _heureSemaineMoyenne;
    }
    /**
     * Unlike the Double properties, this is a primitive int: a new bean, or one loaded from an
     * item lacking the attribute, holds 0, so 0 cannot be told apart from unset.
     */
    private int _lastMonth;
    @DynamoDBAttribute(attributeName = "lastMonth")
    public int getLastMonth() {
        return _lastMonth;
    }

    /**
     * Takes any int with no bounds check; for example 13 or -1 is stored unchanged.
     */
    public void setLastMonth(final int _lastMonth) {
        this._lastMonth = _lastMonth;
    }
    /**
     * Primitive int as well, so it defaults to 0 and the getter can never return null.
     */
    private int _lastWeek;
    @DynamoDBAttribute(attributeName = "lastWeek")
    public int getLastWeek() {
        return _lastWeek;
    }

    public void setLastWeek(final int _lastWeek) {
        this._lastWeek = _lastWeek;
    }
    private Double _noteFreinage;
    @DynamoDBAttribute(attributeName = "noteFreinage")
    public Double getNoteFreinage() {
        return _noteFreinage;
    }

    public void setNoteFreinage(final Double _noteFreinage) {
        this._noteFreinage = _noteFreinage;
    }
    private Double _noteVirage;
    @DynamoDBAttribute(attributeName = "noteVirage")
    public Double getNoteVirage() {
        return _noteVirage;
    }

    public void setNoteVirage(final Double _noteVirage) {
        this._noteVirage = _noteVirage;
    }
    /**
     * Held as a single Double, so it carries one number per item, not a list or a blob.
     */
    private Double _rawData;
    @DynamoDBAttribute(attributeName = "rawData")
    public Double getRawData() {
        return _rawData;
    }

    public void setRawData(final Double _rawData) {
        this._rawData = _rawData;
    }
    private Double _scoreMoyenne;
    @DynamoDBAttribute(attributeName = "scoreMoyenne")
    public Double getScoreMoyenne() {
        return _scoreMoyenne;
    }

    public void setScoreMoyenne(final Double _scoreMoyenne) {
        this._scoreMoyenne = _scoreMoyenne;
    }
    private Double _scoreSemaine;
    @DynamoDBAttribute(attributeName = "scoreSemaine")
    public Double getScoreSemaine() {
        return _scoreSemaine;
    }

    public void setScoreSemaine(final Double _scoreSemaine) {
        this._scoreSemaine = _scoreSemaine;
    }
    private Double _scoreSemaineDerniere;
    @DynamoDBAttribute(attributeName = "scoreSemaineDerniere")
    public Double getScoreSemaineDerniere() {
        return _scoreSemaineDerniere;
    }

    public void setScoreSemaineDerniere(final Double _scoreSemaineDerniere) {
        this._scoreSemaineDerniere = _scoreSemaineDerniere;
    }
    /**
     * Third primitive int property; like _lastMonth and _lastWeek it defaults to 0 when not set.
     */
    private int _semaineMois;
    @DynamoDBAttribute(attributeName = "semaineMois")
    public int getSemaineMois() {
        return _semaineMois;
    }

    public void setSemaineMois(final int _semaineMois) {
        this._semaineMois = _semaineMois;
    }
    /**
     * Boxed Double again, so null is possible here, unlike the three int properties.
     */
    private Double _trajetJour;
    @DynamoDBAttribute(attributeName = "trajetJour")
    public Double getTrajetJour() {
        return _trajetJour;
    }

    public void setTrajetJour(final Double _trajetJour) {
        this._trajetJour = _trajetJour;
    }
    private Double _trajetNuit;
    @DynamoDBAttribute(attributeName = "trajetNuit")
    public Double getTrajetNuit() {
        return _trajetNuit;
    }

    public void setTrajetNuit(final Double _trajetNuit) {
        this._trajetNuit = _trajetNuit;
    }
    private Double _trajetSemaine;
    @DynamoDBAttribute(attributeName = "trajetSemaine")
    public Double getTrajetSemaine() {
        return _trajetSemaine;
    }

    public void setTrajetSemaine(final Double _trajetSemaine) {
        this._trajetSemaine = _trajetSemaine;
    }
    /**
     * Primitive long, so a bean whose setter was never called reports 0 from getUpdatedAt.
     */
    private long _updatedAt;
    /**
     * The table attribute is updated_at while the Java property is updatedAt; any query or
     * condition written against the table must use the attribute name, not the property name.
     */
    @DynamoDBAttribute(attributeName = "updated_at")
    public long getUpdatedAt() {
        return _updatedAt;
    }

    /**
     * Stores the value as given; nothing here sets it automatically on save, so callers must call
     * this themselves if they want the attribute to change.
     */
    public void setUpdatedAt(final long _updatedAt) {
        this._updatedAt = _updatedAt;
    }

}
