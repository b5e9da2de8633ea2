package hu.welbetix.legendrally.model;

/**
 * type is the value exchanged with the server, name the localized label shown in the spinner.
 */
public class VehicleType {

    private String type;
    private String name;

    public VehicleType(String type, String name) {
        this.type = type;
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

}
