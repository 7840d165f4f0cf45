/**
 * The application needs JavaFX graphics, controls and FXML loading. JavaFX constructs CLESCAR
 * from the exported package, and FXML reaches Controller through the opened one.
 */
module ru.ixleria.CLESCAR {
    requires javafx.graphics;
    requires javafx.controls;
    requires javafx.fxml;

    exports ru.ixleria.clescar;
    opens ru.ixleria.clescar to javafx.fxml;
}
