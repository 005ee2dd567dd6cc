/*
 * Finds, in a set of dex class definitions, the one boolean method that decides whether a keyboard
 * campaign dialog is shown. find keeps classes that implement DialogInterface.OnCancelListener and
 * hold a static final int CONDITION_KBD equal to 1. Within each such class, inflatesCampaign
 * confirms that some method builds the dialog from the given layout id, and triggerField picks the
 * boolean methods that read one own int field. Exactly one candidate must remain across all
 * classes, and only then are its callers gathered through DexPopupDiscovery.callers; any other
 * count throws IllegalStateException.
 */
package net.renvezo.simejiclean;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jf.dexlib2.Opcode;
import org.jf.dexlib2.iface.ClassDef;
import org.jf.dexlib2.iface.Field;
import org.jf.dexlib2.iface.Method;
import org.jf.dexlib2.iface.instruction.Instruction;
import org.jf.dexlib2.iface.instruction.NarrowLiteralInstruction;
import org.jf.dexlib2.iface.instruction.ReferenceInstruction;
import org.jf.dexlib2.iface.reference.FieldReference;
import org.jf.dexlib2.iface.reference.MethodReference;
import org.jf.dexlib2.iface.value.IntEncodedValue;

final class CampaignPopupDiscovery {
    static final String KEYBOARD_CONSTANT = "CONDITION_KBD";
    static final int KEYBOARD = 1;

    private static final String CANCEL_LISTENER = "Landroid/content/DialogInterface$OnCancelListener;",
            DIALOG = "Landroid/app/Dialog;";

    /**
     * trigger is the name of the int field the filter reads; callers stays empty until find fills
     * it for the single winner.
     */
    record Evidence(DexPopupDiscovery.Signature filter, String trigger, List<DexPopupDiscovery.Signature> callers) {
    }

    // Locates the single boolean filter method of the keyboard campaign dialog class.
    static Evidence find(Collection<? extends ClassDef> classes, int layout) {
        // A zero id would match any instruction that loads the constant 0, so it is rejected up
        // front.
        if (layout == 0) throw new IllegalStateException("Campaign popup layout unavailable");
        List<Evidence> candidates = new ArrayList<>();
        for (ClassDef type : classes) {
            if (!type.getInterfaces().contains(CANCEL_LISTENER)) continue;
            boolean kbd = false;
            // The field must be final, int-typed and have the dex static initial value 1; any one
            // such field flags the class.
            for (Field field : type.getStaticFields())
                kbd |= KEYBOARD_CONSTANT.equals(field.getName()) && "I".equals(field.getType()) &&
                        Modifier.isFinal(field.getAccessFlags()) &&
                        field.getInitialValue() instanceof IntEncodedValue value &&
                        value.getValue() == KEYBOARD;
            if (!kbd) continue;
            List<Evidence> triggers = new ArrayList<>();
            boolean inflated = false;
            for (Method method : type.getMethods()) {
                // Only instance methods with no parameters and a body count; abstract and native
                // methods have no implementation.
                if (!method.getParameterTypes().isEmpty() ||
                        Modifier.isStatic(method.getAccessFlags()) ||
                        method.getImplementation() == null) continue;
                // This check runs before the boolean filter, because a Dialog-returning method
                // never passes the "Z" test below.
                if (DIALOG.equals(method.getReturnType()))
                    inflated |= inflatesCampaign(method, layout);
                if (!"Z".equals(method.getReturnType())) continue;
                String field = triggerField(method, type.getType());
                if (field != null)
                    triggers.add(new Evidence(DexPopupDiscovery.Signature.of(method), field, List.of()));
            }
            // Triggers count only if the same class also builds the campaign dialog; two
            // qualifying boolean methods in one class give two candidates and make find fail.
            if (inflated) candidates.addAll(triggers);
        }
        // For example, two matching classes give "Campaign popup candidates=2".
        if (candidates.size() != 1)
            throw new IllegalStateException("Campaign popup candidates=" + candidates.size());
        Evidence evidence = candidates.get(0);
        return new Evidence(evidence.filter(), evidence.trigger(),
                DexPopupDiscovery.callers(classes, evidence.filter()));
    }

    // True when the method loads the layout id, inflates it and sets it as the dialog content.
    private static boolean inflatesCampaign(Method method, int layout) {
        // The flags accumulate over the whole method, so order does not matter and the literal
        // need not feed the inflate call.
        boolean literal = false, inflate = false, show = false;
        for (Instruction instruction : method.getImplementation().getInstructions()) {
            if (instruction instanceof NarrowLiteralInstruction literalInstruction &&
                    literalInstruction.getNarrowLiteral() == layout) literal = true;
            if (!(instruction instanceof ReferenceInstruction reference) ||
                    !(reference.getReference() instanceof MethodReference target)) continue;
            DexPopupDiscovery.Signature signature = DexPopupDiscovery.Signature.of(target);
            // Only the exact inflate(int, ViewGroup) overload counts; the overload with an extra
            // boolean does not.
            inflate |= signature.owner().equals("Landroid/view/LayoutInflater;") &&
                    signature.name().equals("inflate") &&
                    signature.parameters().equals(List.of("I", "Landroid/view/ViewGroup;")) &&
                    signature.returns().equals("Landroid/view/View;");
            show |= signature.owner().equals(DIALOG) && signature.name().equals("setContentView") &&
                    signature.parameters().equals(List.of("Landroid/view/View;")) &&
                    signature.returns().equals("V");
        }
        return literal && inflate && show;
    }

    // Returns the only int field read by the method, provided it also calls an own (I)Z method.
    private static String triggerField(Method method, String type) {
        // A set, so repeated reads of one field count once; reads of two distinct int fields give
        // size 2 and a null result.
        Set<String> fields = new HashSet<>();
        boolean condition = false;
        for (Instruction instruction : method.getImplementation().getInstructions()) {
            if (!(instruction instanceof ReferenceInstruction reference)) continue;
            // Only the plain IGET opcode on the class's own int fields is collected.
            if (instruction.getOpcode() == Opcode.IGET &&
                    reference.getReference() instanceof FieldReference field &&
                    field.getDefiningClass().equals(type) && "I".equals(field.getType()))
                fields.add(field.getName());
            // Any call to an own (int)boolean method counts, whether or not it receives the field
            // that was read.
            if (reference.getReference() instanceof MethodReference target &&
                    target.getDefiningClass().equals(type)) {
                DexPopupDiscovery.Signature signature = DexPopupDiscovery.Signature.of(target);
                condition |= signature.parameters().equals(List.of("I")) && "Z".equals(signature.returns());
            }
        }
        return condition && fields.size() == 1 ? fields.iterator().next() : null;
    }

    private CampaignPopupDiscovery() {}
}
