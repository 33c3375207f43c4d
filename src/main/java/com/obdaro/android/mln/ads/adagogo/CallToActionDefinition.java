/*
 * Describes one click action of an ad: a title, an icon, a type, a value, and either a single
 * displayable string or a list of ComplexDisplayable entries. Each of the two factories fills only
 * one of these two forms and leaves the other null. AdagogoAdParser chooses between them by
 * whether the displayable string is non-empty.
 */
package com.obdaro.android.mln.ads.adagogo;

import com.obdaro.android.mln.ads.adagogo.cta.AdagogoCallToActionType;

import java.io.Serializable;
import java.util.List;

public class CallToActionDefinition implements Serializable {
  /** For Serializable */
  private static final long serialVersionUID = 2733203297814849707L;

  private String title, icon, displayable, value;
  private List<ComplexDisplayable> complexDisplayables;
  private AdagogoCallToActionType type;

  private CallToActionDefinition() {

  }

  public String getTitle() {
    return this.title;
  }

  public String getIcon() {
    return this.icon;
  }

  public AdagogoCallToActionType getType() {
      return this.type;
  }

  public String getValue() {
      return this.value;
  }

  /**
   * Null for definitions made by the list factory; use getComplexDisplayables for those.
   */
  public String getSimpleDisplayable() {
    return this.displayable;
  }

  /**
   * Null for definitions made by the string factory. The parser may supply an empty list here.
   */
  public List<ComplexDisplayable> getComplexDisplayables() {
    return this.complexDisplayables;
  }

  public static CallToActionDefinition create(String title, String icon, AdagogoCallToActionType type,
		String value, String displayable) {

    CallToActionDefinition result = new CallToActionDefinition();
    result.title = title;
    result.icon = icon;
    result.type = type;
    result.displayable = displayable;
    result.value = value;

    return result;
  }

  public static CallToActionDefinition create(String title, String icon, AdagogoCallToActionType type,
		String value, List<ComplexDisplayable> displayables) {

    CallToActionDefinition result = new CallToActionDefinition();
    result.title = title;
    result.icon = icon;
    result.type = type;
      result.complexDisplayables = displayables;
    result.value = value;

    return result;
  }
}
