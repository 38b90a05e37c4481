package ai.nreal.glasses.control;

public final class R {

    private R(){
    }
}
